/*
 * Keeps locally stored scripts in step with a remote script store, one script at a time, and only
 * while a session is logged in with the cloud-sync feature. Pulling fetches the remote list and
 * merges it by client UUID, inserting unknown scripts and overwriting local ones only when the
 * remote copy is strictly newer. Pushing sends one script's payload and, on success, records the
 * payload's updatedAt as its sync time. syncFromCloud pulls before pushing, so newer remote edits
 * are merged before dirty local scripts go up.
 */
package com.brivario.zidongdianji.data.repository

import com.brivario.zidongdianji.auth.SecureSessionStore
import com.brivario.zidongdianji.data.local.entity.ScriptEntity
import com.brivario.zidongdianji.data.remote.ApiClient
import com.brivario.zidongdianji.data.remote.ApiJsonParser
import com.brivario.zidongdianji.data.remote.dto.CloudScriptDeleteRequest
import com.brivario.zidongdianji.domain.usecase.membership.EntitlementRepository
import com.brivario.zidongdianji.domain.usecase.membership.VipFeatures
import com.brivario.zidongdianji.domain.usecase.membership.VipGate

/** 脚本按单条同步；仅 VIP 在线登录可用 */
class ScriptSyncRepository(
    private val scripts: ScriptRepository,
    private val apiClient: ApiClient,
    private val session: SecureSessionStore,
    private val entitlement: EntitlementRepository
) {
    /**
     * restored counts inserts plus overwrites, and skipped counts remote copies not newer than
     * local; message stays null on success and when sync is unavailable.
     */
    data class PullResult(val restored: Int, val skipped: Int, val message: String?)

    fun canSync(): Boolean =
        session.isLoggedIn() && VipGate.hasFeature(entitlement, VipFeatures.CLOUD_SYNC)

    suspend fun pullFromCloud(): PullResult {
        if (!canSync()) return PullResult(0, 0, null)
        /**
         * A thrown request error ends the pull with that exception's message instead of
         * propagating.
         */
        val resp = runCatching { apiClient.scriptApi.listScripts() }
            .getOrElse { return PullResult(0, 0, it.message) }
        val body = resp.body()?.string()
        if (!resp.isSuccessful || body.isNullOrBlank()) {
            return PullResult(0, 0, "拉取失败(${resp.code()})")
        }
        val (list, err) = ApiJsonParser.parseCloudScripts(body)
        if (err != null) return PullResult(0, 0, err)
        var restored = 0
        var skipped = 0
        list.forEach { cloud ->
            val local = scripts.findByCloudUuid(cloud.clientUuid)
            when {
                local == null -> {
                    scripts.importFromCloud(cloud)
                    restored++
                }
                // Ties go to the local copy: cloud 100 vs local 100 is skipped, while cloud 120 vs
                // local 100 overwrites local.id.
                cloud.updatedAt <= local.updatedAt -> skipped++
                else -> {
                    scripts.importFromCloud(cloud, existingId = local.id)
                    restored++
                }
            }
        }
        return PullResult(restored, skipped, null)
    }

    suspend fun pushScript(scriptId: Long): Boolean {
        if (!canSync()) return false
        val payload = scripts.buildCloudPayload(scriptId) ?: return false
        val resp = runCatching { apiClient.scriptApi.upsertScript(payload) }.getOrNull() ?: return false
        val body = resp.body()?.string() ?: return false
        if (!resp.isSuccessful) return false
        val up = ApiJsonParser.parseScriptUpsert(body)
        // A stale reply triggers a full pull and reports failure without marking the script
        // synced.
        if (up.stale) {
            pullFromCloud()
            return false
        }
        // The stored sync time is the updatedAt that was actually sent, not the current time.
        if (up.ok) scripts.markCloudSynced(scriptId, payload.updatedAt)
        return up.ok
    }

    suspend fun pushDirtyLocal(): Int {
        if (!canSync()) return 0
        var ok = 0
        // Scripts are pushed sequentially, and only successful pushes are counted.
        scripts.listAll().forEach { script ->
            if (isDirty(script) && pushScript(script.id)) ok++
        }
        return ok
    }

    @Deprecated("Use pushDirtyLocal", ReplaceWith("pushDirtyLocal()"))
    suspend fun pushAllLocal(): Int = pushDirtyLocal()

    suspend fun deleteRemote(cloudUuid: String?): Boolean {
        if (!canSync() || cloudUuid.isNullOrBlank()) return false
        val resp = runCatching {
            apiClient.scriptApi.deleteScript(CloudScriptDeleteRequest(cloudUuid))
        }.getOrNull() ?: return false
        val body = resp.body()?.string() ?: return false
        if (!resp.isSuccessful) return false
        // The outcome is the first element of the pair returned by parseCommon.
        return ApiJsonParser.parseCommon(body).first
    }

    suspend fun afterLocalSave(scriptId: Long) {
        if (!canSync()) return
        // A cloud UUID is ensured for the script before every push.
        scripts.ensureCloudUuid(scriptId)
        pushScript(scriptId)
    }

    suspend fun afterLocalReorder(scriptIds: List<Long>) {
        if (!canSync() || scriptIds.isEmpty()) return
        // distinct() makes an id listed twice push only once.
        scriptIds.distinct().forEach { id ->
            scripts.ensureCloudUuid(id)
            pushScript(id)
        }
    }

    suspend fun afterLocalDelete(cloudUuid: String?) {
        deleteRemote(cloudUuid)
    }

    suspend fun syncOnLogin(): PullResult = syncFromCloud()

    suspend fun syncFromCloud(): PullResult {
        if (!canSync()) return PullResult(0, 0, null)
        val pull = pullFromCloud()
        // The push count is discarded, so the returned result describes the pull alone.
        pushDirtyLocal()
        return pull
    }

    /** Changed locally since the last successful cloud sync. */
    private fun isDirty(script: ScriptEntity): Boolean {
        // A missing sync time counts as 0, so a never-synced script with updatedAt 5 is dirty (5 >
        // 0).
        val syncedAt = script.cloudSyncedAt ?: 0L
        return script.updatedAt > syncedAt
    }
}
