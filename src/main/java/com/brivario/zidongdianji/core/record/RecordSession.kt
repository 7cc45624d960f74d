/*
 * Collects one recording of clicks, swipes and typed text into an in-memory action list, stamping
 * each action with a timeline time that leaves out paused intervals. start or startWithExisting
 * must run first; until then every append and pause call returns false. stop hands back the list
 * with ord renumbered and id and scriptId zeroed, then empties it. Typed text is held as a single
 * pending value and becomes an INPUT_TEXT action only in flushPendingText, which stop calls. The
 * state is a process-wide singleton with volatile fields, and only the pending-text fields are
 * guarded by lock.
 */
package com.brivario.zidongdianji.core.record

import android.os.SystemClock
import com.brivario.zidongdianji.data.local.entity.ScriptActionEntity
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.abs

object RecordSession {
    /**
     * Each new action takes the current list size as its ord.
     */
    private val actions = CopyOnWriteArrayList<ScriptActionEntity>()
    @Volatile
    var isRecording = false
        private set
    @Volatile
    var isPaused = false
        private set
    /**
     * Holds the position and time of the previous click or swipe start for duplicate-click
     * filtering; -1 and 0 mean there is none yet.
     */
    @Volatile
    private var lastX = -1f
    @Volatile
    private var lastY = -1f
    @Volatile
    private var lastAtMs = 0L
    @Volatile
    private var startElapsedMs = 0L
    @Volatile
    private var pauseStartedAtMs = 0L
    @Volatile
    private var pausedAccumulatedMs = 0L
    /**
     * Counts the actions copied in by startWithExisting so that newActionCount can leave them out.
     */
    @Volatile
    private var prefixActionCount = 0

    /** 追加录制时的时间轴起点，使新动作接在已有动作之后 */
    @Volatile
    private var timelineBaseMs = 0L

    private val lock = Any()

    @Volatile
    private var pendingText: String? = null
    @Volatile
    private var pendingNx: Float? = null
    @Volatile
    private var pendingNy: Float? = null

    fun start(): Boolean {
        if (isRecording) return false
        actions.clear()
        prefixActionCount = 0
        timelineBaseMs = 0L
        startElapsedMs = SystemClock.elapsedRealtime()
        pausedAccumulatedMs = 0L
        pauseStartedAtMs = 0L
        isPaused = false
        lastX = -1f
        lastY = -1f
        lastAtMs = 0L
        clearPendingText()
        isRecording = true
        return true
    }

    /**
     * 在已有动作列表后继续录制（append 模式）。
     */
    fun startWithExisting(existing: List<ScriptActionEntity>): Boolean {
        if (isRecording) return false
        // Sorting by ord and then reindexing from 0 keeps the existing order even when the input
        // ords have gaps.
        val sorted = existing.sortedBy { it.ord }
        actions.clear()
        actions.addAll(sorted.mapIndexed { i, a -> a.copy(id = 0L, scriptId = 0L, ord = i) })
        prefixActionCount = sorted.size
        // New actions start 250 ms after the last existing one; for example, a last tMs of 4000
        // gives a base of 4250. An empty list gives 0.
        timelineBaseMs = sorted.lastOrNull()?.let { (it.tMs + 250L).coerceAtLeast(0L) } ?: 0L
        startElapsedMs = SystemClock.elapsedRealtime()
        pausedAccumulatedMs = 0L
        pauseStartedAtMs = 0L
        isPaused = false
        lastX = -1f
        lastY = -1f
        lastAtMs = 0L
        clearPendingText()
        isRecording = true
        return true
    }

    fun newActionCount(): Int = (actions.size - prefixActionCount).coerceAtLeast(0)

    fun stop(): List<ScriptActionEntity> {
        if (!isRecording) return emptyList()
        // The flush must happen while isRecording is still true, because flushPendingText returns
        // false once recording has stopped.
        flushPendingText()
        if (isPaused) {
            isPaused = false
            if (pauseStartedAtMs > 0L) {
                pausedAccumulatedMs += SystemClock.elapsedRealtime() - pauseStartedAtMs
                pauseStartedAtMs = 0L
            }
        }
        isRecording = false
        prefixActionCount = 0
        timelineBaseMs = 0L
        // Returned actions get sequential ord values and zeroed id and scriptId, the same as the
        // copies made in startWithExisting.
        val out = actions.mapIndexed { i, a -> a.copy(id = 0L, scriptId = 0L, ord = i) }
        actions.clear()
        return out
    }

    fun pause(): Boolean {
        if (!isRecording || isPaused) return false
        isPaused = true
        pauseStartedAtMs = SystemClock.elapsedRealtime()
        return true
    }

    fun resume(): Boolean {
        if (!isRecording || !isPaused) return false
        if (pauseStartedAtMs > 0L) {
            pausedAccumulatedMs += SystemClock.elapsedRealtime() - pauseStartedAtMs
        }
        pauseStartedAtMs = 0L
        isPaused = false
        return true
    }

    /** 切换暂停状态；返回切换后是否处于暂停 */
    fun togglePause(): Boolean {
        if (!isRecording) return false
        return if (isPaused) {
            resume()
            false
        } else {
            pause()
            true
        }
    }

    fun actionCount(): Int = actions.size

    /**
     * Takes the elapsed time since start, subtracts finished pauses and any pause still open,
     * floors the result at 0 and adds the append base. For example, a start at 10000 with 2000 ms
     * paused and now at 15000 gives 3000 when the base is 0.
     */
    private fun timelineMs(now: Long = SystemClock.elapsedRealtime()): Long {
        val currentPause = if (isPaused && pauseStartedAtMs > 0L) now - pauseStartedAtMs else 0L
        return timelineBaseMs + (now - startElapsedMs - pausedAccumulatedMs - currentPause).coerceAtLeast(0L)
    }

    /**
     * @param holdMs 按住时长（毫秒）；默认长按 800，点击 50
     */
    fun appendClick(
        nx: Float,
        ny: Float,
        longClick: Boolean,
        holdMs: Long = if (longClick) 800L else 50L,
    ): Boolean {
        if (!isRecording || isPaused) return false
        val now = SystemClock.elapsedRealtime()
        // A click within 90 ms of the previous click or swipe start, and under 0.01 normalized
        // units away on both axes, counts as a duplicate and is dropped.
        if (lastAtMs > 0L && now - lastAtMs < 90L && abs(nx - lastX) < 0.01f && abs(ny - lastY) < 0.01f) {
            return false
        }
        lastX = nx
        lastY = ny
        lastAtMs = now
        // Coordinates are clamped to 0..1 and the hold time to 1 ms..60 s.
        actions += ScriptActionEntity(
            scriptId = 0,
            ord = actions.size,
            actionType = if (longClick) "LONG_CLICK" else "CLICK",
            tMs = timelineMs(now),
            x = nx.coerceIn(0f, 1f),
            y = ny.coerceIn(0f, 1f),
            durationMs = holdMs.coerceIn(1L, 60_000L),
        )
        return true
    }

    fun appendSwipe(nx: Float, ny: Float, nx2: Float, ny2: Float, durationMs: Long): Boolean {
        if (!isRecording || isPaused) return false
        val now = SystemClock.elapsedRealtime()
        // A swipe moves the duplicate-click reference to its start point, so a click at that spot
        // right afterwards is dropped.
        lastX = nx
        lastY = ny
        lastAtMs = now
        // Swipe duration is clamped to 50 ms..60 s, and both end points are clamped to 0..1.
        actions += ScriptActionEntity(
            scriptId = 0,
            ord = actions.size,
            actionType = "SWIPE",
            tMs = timelineMs(now),
            x = nx.coerceIn(0f, 1f),
            y = ny.coerceIn(0f, 1f),
            x2 = nx2.coerceIn(0f, 1f),
            y2 = ny2.coerceIn(0f, 1f),
            durationMs = durationMs.coerceIn(50L, 60_000L),
        )
        return true
    }

    fun hasPendingText(): Boolean = !pendingText.isNullOrEmpty()

    /** 悬浮入口预览：前几字 + 省略号 */
    fun pendingTextPreview(): String? {
        // Blank text gives no preview. Text longer than 8 characters shows its first 8 characters
        // plus an ellipsis.
        val t = pendingText?.takeIf { it.isNotBlank() } ?: return null
        return if (t.length > 8) t.take(8) + "…" else t
    }

    fun onTypedText(text: String, nx: Float?, ny: Float?): Boolean {
        if (!isRecording || isPaused) return false
        val normalized = text.take(InputTextPayload.MAX_LEN)
        if (normalized.isEmpty()) return false
        synchronized(lock) {
            // The same text again is ignored. New text replaces the pending text instead of adding
            // an action, and the coordinates keep their earlier values when either new one is
            // null.
            if (pendingText == normalized) return false
            pendingText = normalized
            if (nx != null && ny != null) {
                pendingNx = nx.coerceIn(0f, 1f)
                pendingNy = ny.coerceIn(0f, 1f)
            }
        }
        return true
    }

    /** 将待提交的输入文本写入时间轴（如停录时） */
    fun flushPendingText(): Boolean {
        if (!isRecording) return false
        val text: String
        val nx: Float?
        val ny: Float?
        synchronized(lock) {
            // Reading and clearing happen under the lock, so onTypedText cannot change the fields
            // between the read and the clear.
            text = pendingText?.takeIf { it.isNotEmpty() } ?: return false
            nx = pendingNx
            ny = pendingNy
            clearPendingTextLocked()
        }
        val last = actions.lastOrNull()
        // No action is added when the last action is already INPUT_TEXT with this same text.
        if (last?.actionType == "INPUT_TEXT" && InputTextPayload.decode(last.payloadJson) == text) {
            return false
        }
        // The text goes 250 ms after the last action but never past the current timeline time; for
        // example, a last action at 1000 with the timeline now at 1100 gives 1100.
        val tMs = ((last?.tMs ?: 0L) + 250L).coerceAtMost(timelineMs())
        actions += ScriptActionEntity(
            scriptId = 0,
            ord = actions.size,
            actionType = "INPUT_TEXT",
            tMs = tMs,
            x = nx,
            y = ny,
            payloadJson = InputTextPayload.encode(text),
        )
        return true
    }

    /**
     * Clearing takes the lock because onTypedText and flushPendingText change these three fields
     * together under it.
     */
    private fun clearPendingText() {
        synchronized(lock) { clearPendingTextLocked() }
    }

    private fun clearPendingTextLocked() {
        pendingText = null
        pendingNx = null
        pendingNy = null
    }

    fun prefixCount(): Int = prefixActionCount
}
