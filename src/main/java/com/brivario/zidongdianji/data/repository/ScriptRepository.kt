/*
 * Manages locally stored scripts of two kinds through a single ScriptDao: "CLICKER" scripts, whose
 * children are ordered points, and "RECORDER" scripts, whose children are ordered actions. Each
 * write path trims the name, rejects an empty name, checks uniqueness with isNameTaken, then
 * writes the script row and rebuilds its children with ord renumbered from list position. New
 * scripts get a sortOrder one below the current minimum for their type and a random cloud UUID.
 * The cloud methods turn a script and its children into an upsert request, record the sync time,
 * and map a remote script back into local rows.
 */
package com.brivario.zidongdianji.data.repository

import com.brivario.zidongdianji.data.local.dao.ScriptDao
import com.brivario.zidongdianji.data.local.entity.ScriptActionEntity
import com.brivario.zidongdianji.data.local.entity.ScriptEntity
import com.brivario.zidongdianji.data.local.entity.ScriptPointEntity
import com.brivario.zidongdianji.data.remote.dto.CloudScriptActionDto
import com.brivario.zidongdianji.data.remote.dto.CloudScriptDto
import com.brivario.zidongdianji.data.remote.dto.CloudScriptPointDto
import com.brivario.zidongdianji.data.remote.dto.CloudScriptUpsertRequest
import kotlinx.coroutines.flow.Flow
import java.util.UUID

/**
 * Holds no state besides the dao, so each call works on whatever the database holds at that
 * moment.
 */
class ScriptRepository(
    private val dao: ScriptDao,
) {
    /**
     * The type strings here must match the literals written by the save methods, or the new
     * scripts would not appear in these streams.
     */
    fun observeClickerScripts(): Flow<List<ScriptEntity>> =
        dao.observeByType("CLICKER")

    fun observeRecorderScripts(): Flow<List<ScriptEntity>> =
        dao.observeByType("RECORDER")

    suspend fun listRecorderScripts(): List<ScriptEntity> =
        dao.listByType("RECORDER")

    suspend fun listAll(): List<ScriptEntity> = dao.listAll()

    suspend fun findByCloudUuid(cloudUuid: String): ScriptEntity? = dao.findByCloudUuid(cloudUuid)

    fun observePoints(scriptId: Long): Flow<List<ScriptPointEntity>> =
        dao.observePoints(scriptId)

    suspend fun getScript(id: Long): ScriptEntity? = dao.getScript(id)

    suspend fun getPoints(scriptId: Long): List<ScriptPointEntity> = dao.getPoints(scriptId)

    suspend fun getActions(scriptId: Long): List<ScriptActionEntity> = dao.getActions(scriptId)

    /** 名称查重：脚本名称全局唯一（可排除指定 id 的脚本）。 */
    suspend fun isNameTaken(name: String, excludeId: Long = -1L): Boolean {
        // Trimming here means "A" and " A " count as the same name; an empty name reports as free,
        // so callers reject it first.
        val n = name.trim()
        if (n.isEmpty()) return false
        val existing = dao.findByName(n) ?: return false
        // -1 serves as "exclude nothing". For example, checking script 7's own name with excludeId
        // 7 finds row 7 and returns false.
        return existing.id != excludeId
    }

    /** 保存连点器脚本（新建或更新），并全量替换点集。 */
    suspend fun saveClickerScript(
        id: Long?,
        name: String,
        intervalMs: Long,
        repeatCount: Int,
        points: List<ScriptPointEntity>,
    ): ScriptWriteResult {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return ScriptWriteResult.EmptyName
        // A null or non-positive id means a new script, so -1 is passed and any existing row with
        // the name counts as a clash.
        val excludeId = if (id != null && id > 0) id else -1L
        if (isNameTaken(trimmed, excludeId)) return ScriptWriteResult.DuplicateName
        val now = System.currentTimeMillis()
        val scriptId = if (id == null || id <= 0) {
            // For an insert, the new row id returned by insertScript becomes scriptId for the
            // point rewrite below.
            val sort = nextFrontSortOrder("CLICKER")
            dao.insertScript(
                ScriptEntity(
                    name = trimmed,
                    type = "CLICKER",
                    mode = "MULTI",
                    intervalMs = intervalMs,
                    repeatCount = repeatCount,
                    createdAt = now,
                    updatedAt = now,
                    sortOrder = sort,
                    cloudUuid = newCloudUuid(),
                ),
            )
        } else {
            // An update of a missing id returns NotFound before any write happens.
            val current = dao.getScript(id) ?: return ScriptWriteResult.NotFound
            // Type and mode are left unchanged on update; an existing cloudUuid is kept and is
            // only filled in when it is null.
            dao.updateScript(
                current.copy(
                    name = trimmed,
                    intervalMs = intervalMs,
                    repeatCount = repeatCount,
                    updatedAt = now,
                    cloudUuid = current.cloudUuid ?: newCloudUuid(),
                ),
            )
            id
        }
        // The passed ords are ignored and list position wins. Points passed with ords 5, 2, 9 are
        // stored as 0, 1, 2 in list order, with id 0 so they are written as fresh rows.
        dao.replacePoints(
            scriptId,
            points.mapIndexed { index, point ->
                point.copy(id = 0L, scriptId = scriptId, ord = index)
            },
        )
        return ScriptWriteResult.Success(scriptId)
    }

    /** 新建录制脚本（名称须唯一）。 */
    suspend fun saveRecorderScript(
        name: String,
        intervalMs: Long,
        repeatCount: Int,
        actions: List<ScriptActionEntity>,
    ): ScriptWriteResult {
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return ScriptWriteResult.EmptyName
        // No id is excluded because the script does not exist yet.
        if (isNameTaken(trimmed)) return ScriptWriteResult.DuplicateName
        val now = System.currentTimeMillis()
        val sort = nextFrontSortOrder("RECORDER")
        val scriptId = dao.insertScript(
            ScriptEntity(
                name = trimmed,
                type = "RECORDER",
                mode = "MULTI",
                intervalMs = intervalMs,
                repeatCount = repeatCount,
                createdAt = now,
                updatedAt = now,
                sortOrder = sort,
                cloudUuid = newCloudUuid(),
            ),
        )
        // Same renumbering as for clicker points: ord follows list position and id is reset to 0.
        dao.replaceActions(
            scriptId,
            actions.mapIndexed { index, action ->
                action.copy(id = 0L, scriptId = scriptId, ord = index)
            },
        )
        return ScriptWriteResult.Success(scriptId)
    }

    /** 覆盖写入录制动作（全量替换）。 */
    suspend fun updateRecorderScript(
        scriptId: Long,
        name: String,
        actions: List<ScriptActionEntity>,
    ): ScriptWriteResult {
        // Existence is checked before the name, so a missing id yields NotFound even when the name
        // is empty. Only the name and updatedAt change; interval and repeat count are kept.
        val current = dao.getScript(scriptId) ?: return ScriptWriteResult.NotFound
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return ScriptWriteResult.EmptyName
        if (isNameTaken(trimmed, excludeId = scriptId)) return ScriptWriteResult.DuplicateName
        val now = System.currentTimeMillis()
        dao.updateScript(current.copy(name = trimmed, updatedAt = now))
        dao.replaceActions(
            scriptId,
            actions.mapIndexed { index, action ->
                action.copy(id = 0L, scriptId = scriptId, ord = index)
            },
        )
        return ScriptWriteResult.Success(scriptId)
    }

    /**
     * 名称与源脚本不同 → 新建录制脚本；名称相同 → 覆盖源脚本的录制动作。
     */
    suspend fun saveContinuedRecorder(
        sourceScriptId: Long,
        name: String,
        actions: List<ScriptActionEntity>,
    ): ScriptWriteResult {
        val source = dao.getScript(sourceScriptId) ?: return ScriptWriteResult.NotFound
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return ScriptWriteResult.EmptyName
        // The comparison is exact and case-sensitive against the stored name. A different name
        // creates a new script that copies the source's interval and repeat count and leaves the
        // source untouched. The same name overwrites the source, and excluding the source id keeps
        // it from clashing with itself.
        return if (trimmed != source.name) {
            saveRecorderScript(trimmed, source.intervalMs, source.repeatCount, actions)
        } else {
            updateRecorderScript(sourceScriptId, trimmed, actions)
        }
    }

    suspend fun renameScript(scriptId: Long, name: String): ScriptWriteResult {
        val current = dao.getScript(scriptId) ?: return ScriptWriteResult.NotFound
        val trimmed = name.trim()
        if (trimmed.isEmpty()) return ScriptWriteResult.EmptyName
        // An unchanged name succeeds without writing, so updatedAt is not bumped.
        if (trimmed == current.name) return ScriptWriteResult.Success(scriptId)
        if (isNameTaken(trimmed, excludeId = scriptId)) return ScriptWriteResult.DuplicateName
        dao.updateScript(current.copy(name = trimmed, updatedAt = System.currentTimeMillis()))
        return ScriptWriteResult.Success(scriptId)
    }

    /** 从 0 起删除 keepCount 及之后的录制动作（keepCount=0：清空全部）。 */
    suspend fun truncateRecorderActions(scriptId: Long, keepCount: Int): Int {
        // -1 means the script is missing or keepCount is outside 0..actions.size. 0 means
        // keepCount equals the size, so nothing is written.
        val current = dao.getScript(scriptId) ?: return -1
        val actions = dao.getActions(scriptId)
        if (keepCount < 0 || keepCount > actions.size) return -1
        // Example: 10 actions with keepCount 4 gives removed 6, and the first four actions, in the
        // order getActions returns them, are kept with ord 0 to 3.
        val removed = actions.size - keepCount
        if (removed <= 0) return 0
        val kept = actions.take(keepCount).mapIndexed { index, action ->
            action.copy(id = 0L, scriptId = scriptId, ord = index)
        }
        // updatedAt is bumped only when at least one action is actually removed.
        dao.updateScript(current.copy(updatedAt = System.currentTimeMillis()))
        dao.replaceActions(scriptId, kept)
        return removed
    }

    /**
     * 在录制脚本中上移（direction=-1）或下移（direction=1），并按新顺序重写 sort_order。
     * @return sort_order 发生变化的脚本 id 列表；无需移动时返回空列表。
     */
    suspend fun moveRecorderScript(scriptId: Long, direction: Int): List<Long> {
        // The order returned by listByType is taken as the current order, and positions 0..n-1
        // become the new sortOrder values.
        val ordered = dao.listByType("RECORDER").toMutableList()
        val index = ordered.indexOfFirst { it.id == scriptId }
        if (index < 0) return emptyList()
        // Example: if listByType returns A, B, C with sortOrder -2, -1, 0, moving C up gives index
        // 2 to 1 and the list A, C, B. A changes -2 to 0, C changes 0 to 1, and B changes -1 to 2,
        // so all three ids are returned.
        val newIndex = index + direction
        // Moving the first item up or the last item down returns an empty list and writes nothing.
        if (newIndex < 0 || newIndex >= ordered.size) return emptyList()
        val now = System.currentTimeMillis()
        val item = ordered.removeAt(index)
        ordered.add(newIndex, item)
        val touched = mutableListOf<Long>()
        // Only rows whose sortOrder differs from their position are written, and all of them share
        // the same timestamp.
        ordered.forEachIndexed { pos, entity ->
            if (entity.sortOrder != pos) {
                dao.updateSortOrder(entity.id, pos, now)
                touched.add(entity.id)
            }
        }
        return touched
    }

    /** 新条目默认排在同类最前（sort_order 更小）。 */
    private suspend fun nextFrontSortOrder(type: String): Int = (dao.minSortOrder(type) ?: 0) - 1

    suspend fun ensureCloudUuid(scriptId: Long): String {
        // For a missing script, a fresh UUID is returned but not stored anywhere.
        val script = dao.getScript(scriptId) ?: return newCloudUuid()
        val existing = script.cloudUuid?.trim().orEmpty()
        // A stored UUID is returned trimmed; a blank or whitespace-only one is replaced and
        // persisted.
        if (existing.isNotBlank()) return existing
        val generated = newCloudUuid()
        dao.updateScript(script.copy(cloudUuid = generated))
        return generated
    }

    suspend fun markCloudSynced(scriptId: Long, syncedAt: Long) {
        // A missing script makes this a no-op.
        val script = dao.getScript(scriptId) ?: return
        dao.updateScript(script.copy(cloudSyncedAt = syncedAt))
    }

    suspend fun buildCloudPayload(scriptId: Long): CloudScriptUpsertRequest? {
        // Returns null for a missing script. A blank UUID is generated and persisted through
        // ensureCloudUuid before the request is built.
        val script = dao.getScript(scriptId) ?: return null
        val existing = script.cloudUuid?.trim().orEmpty()
        val uuid = existing.ifBlank { ensureCloudUuid(scriptId) }
        // Both points and actions are sent whatever the type, and baseUpdatedAt is 0 when the
        // script was never synced.
        return CloudScriptUpsertRequest(
            clientUuid = uuid,
            name = script.name,
            type = script.type,
            mode = script.mode,
            intervalMs = script.intervalMs,
            repeatCount = script.repeatCount,
            repeatUntilStop = script.repeatUntilStop,
            jitterMs = script.jitterMs,
            favorite = script.isFavorite,
            sortOrder = script.sortOrder,
            createdAt = script.createdAt,
            updatedAt = script.updatedAt,
            baseUpdatedAt = script.cloudSyncedAt ?: 0L,
            points = dao.getPoints(scriptId).map { point ->
                CloudScriptPointDto(
                    ord = point.ord,
                    x = point.x,
                    y = point.y,
                    delayMs = point.delayMs,
                    gestureType = point.gestureType,
                    x2 = point.x2,
                    y2 = point.y2,
                    holdMs = point.holdMs,
                    note = point.note,
                )
            },
            actions = dao.getActions(scriptId).map { action ->
                CloudScriptActionDto(
                    ord = action.ord,
                    actionType = action.actionType,
                    tMs = action.tMs,
                    x = action.x,
                    y = action.y,
                    x2 = action.x2,
                    y2 = action.y2,
                    durationMs = action.durationMs,
                    payloadJson = action.payloadJson,
                )
            },
        )
    }

    suspend fun importFromCloud(remote: CloudScriptDto, existingId: Long? = null) {
        // A positive existingId updates that row in place, adopting the remote uuid and content;
        // if that row is gone, it is inserted again under that id. Otherwise a new row is
        // inserted. In both cases cloudSyncedAt is set to remote.updatedAt.
        val scriptId = if (existingId != null && existingId > 0) {
            val current = dao.getScript(existingId)
            // An existing row keeps its createdAt and id. Only when no row exists are
            // remote.createdAt and existingId used for the row written back.
            val merged = (current ?: ScriptEntity(
                id = existingId,
                name = remote.name,
                type = remote.type,
                createdAt = remote.createdAt,
                updatedAt = remote.updatedAt,
                cloudUuid = remote.clientUuid,
            )).copy(
                name = remote.name,
                type = remote.type,
                mode = remote.mode,
                intervalMs = remote.intervalMs,
                repeatCount = remote.repeatCount,
                repeatUntilStop = remote.repeatUntilStop,
                jitterMs = remote.jitterMs,
                isFavorite = remote.favorite,
                sortOrder = remote.sortOrder,
                cloudUuid = remote.clientUuid,
                updatedAt = remote.updatedAt,
                cloudSyncedAt = remote.updatedAt,
            )
            if (current != null) dao.updateScript(merged) else dao.insertScript(merged)
            existingId
        } else {
            // The remote sortOrder and name are written as given, and the row id comes from
            // insertScript.
            dao.insertScript(
                ScriptEntity(
                    name = remote.name,
                    type = remote.type,
                    mode = remote.mode,
                    intervalMs = remote.intervalMs,
                    repeatCount = remote.repeatCount,
                    repeatUntilStop = remote.repeatUntilStop,
                    jitterMs = remote.jitterMs,
                    isFavorite = remote.favorite,
                    sortOrder = remote.sortOrder,
                    createdAt = remote.createdAt,
                    updatedAt = remote.updatedAt,
                    cloudUuid = remote.clientUuid,
                    cloudSyncedAt = remote.updatedAt,
                ),
            )
        }
        // Any type other than "CLICKER" is treated as action-based. Remote ords are stored
        // unchanged, and the other kind of child rows is cleared so the script keeps only one
        // kind.
        if (remote.type != "CLICKER") {
            dao.replaceActions(
                scriptId,
                remote.actions.map { action ->
                    ScriptActionEntity(
                        scriptId = scriptId,
                        ord = action.ord,
                        actionType = action.actionType,
                        tMs = action.tMs,
                        x = action.x,
                        y = action.y,
                        x2 = action.x2,
                        y2 = action.y2,
                        durationMs = action.durationMs,
                        payloadJson = action.payloadJson,
                    )
                },
            )
            dao.clearPoints(scriptId)
        } else {
            dao.replacePoints(
                scriptId,
                remote.points.map { point ->
                    ScriptPointEntity(
                        scriptId = scriptId,
                        ord = point.ord,
                        x = point.x,
                        y = point.y,
                        delayMs = point.delayMs,
                        gestureType = point.gestureType,
                        x2 = point.x2,
                        y2 = point.y2,
                        holdMs = point.holdMs,
                        note = point.note,
                    )
                },
            )
            dao.clearActions(scriptId)
        }
    }

    suspend fun delete(id: Long): String? {
        // The cloudUuid is read before the delete so the caller can still use it afterwards; it is
        // null if the row or the UUID is absent.
        val uuid = dao.getScript(id)?.cloudUuid
        dao.deleteScript(id)
        return uuid
    }

    suspend fun markRun(id: Long) {
        // Passes the current time in milliseconds along with the id.
        dao.markRun(id, System.currentTimeMillis())
    }

    suspend fun countAll(): Int = dao.countAll()

    /**
     * Returns a random UUID in its standard hyphenated string form.
     */
    private fun newCloudUuid(): String = UUID.randomUUID().toString()
}
