/*
 * Reads a target script's actions on the IO dispatcher, then starts either an append or a fresh
 * session. The append target and base count are stored on OverlayService only after the session
 * starts, before onRecordingStarted runs.
 */
package com.brivario.zidongdianji.core.overlay

import com.brivario.zidongdianji.core.record.RecordSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 开始录制。[targetScriptId] > 0 且该脚本已有动作时，先载入已有动作再续录（追加）；
 * 否则清除追加状态，用 [RecordSession.start] 重新录制。
 */
internal suspend fun OverlayService.startRecording(targetScriptId: Long, goBackground: Boolean) {
    val existing = if (targetScriptId > 0) {
        // The database read runs on IO; ids of zero or below skip it.
        withContext(Dispatchers.IO) { loadRecordExisting(targetScriptId) }
    } else {
        emptyList()
    }
    val appendWithExisting = targetScriptId > 0 && existing.isNotEmpty()
    val started = if (appendWithExisting) {
        RecordSession.startWithExisting(existing)
    } else {
        RecordSession.start()
    }
    // A false result means a session is already running.
    if (!started) {
        notifyUser("已在录制中，请点「停止并保存」")
        return
    }
    // Set only once this session has started, so a refused start leaves the running one's state.
    if (appendWithExisting) {
        OverlayService.pendingAppendScriptId = targetScriptId
        OverlayService.pendingAppendBaseCount = existing.size
    } else {
        clearAppendState()
    }
    onRecordingStarted(goBackground, appendWithExisting, existing.size)
}
