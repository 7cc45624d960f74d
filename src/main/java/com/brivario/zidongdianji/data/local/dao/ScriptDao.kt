/*
 * Room data access for scripts and their ordered points and actions. Reads come either as one-shot
 * suspend lists or as Flows that re-emit when the tables change. A script's points or actions are
 * rewritten as a whole by the replace methods, which delete and then insert inside one
 * transaction.
 */
package com.brivario.zidongdianji.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.brivario.zidongdianji.data.local.entity.ScriptActionEntity
import com.brivario.zidongdianji.data.local.entity.ScriptEntity
import com.brivario.zidongdianji.data.local.entity.ScriptPointEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ScriptDao {
    @Query("SELECT * FROM scripts ORDER BY updated_at DESC")
    fun observeAll(): Flow<List<ScriptEntity>>

    /**
     * Within a type, a lower sort_order comes first, and ties go to the most recently updated
     * script.
     */
    @Query("SELECT * FROM scripts WHERE type = :type ORDER BY sort_order ASC, updated_at DESC")
    fun observeByType(type: String): Flow<List<ScriptEntity>>

    /**
     * With REPLACE, a row whose primary key already exists is deleted and inserted again. The
     * returned Long is the new row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertScript(script: ScriptEntity): Long

    @Update
    suspend fun updateScript(script: ScriptEntity)

    /**
     * Only last_run_at changes and updated_at stays as it is, so recording a run does not reorder
     * the lists sorted by updated_at.
     */
    @Query("UPDATE scripts SET last_run_at = :ts WHERE id = :id")
    suspend fun markRun(id: Long, ts: Long)

    @Query("UPDATE scripts SET sort_order = :sortOrder, updated_at = :updatedAt WHERE id = :id")
    suspend fun updateSortOrder(id: Long, sortOrder: Int, updatedAt: Long)

    @Query("DELETE FROM scripts WHERE id = :id")
    suspend fun deleteScript(id: Long)

    @Query("SELECT * FROM scripts")
    suspend fun listAll(): List<ScriptEntity>

    @Query("SELECT * FROM scripts WHERE type = :type ORDER BY sort_order ASC, updated_at DESC")
    suspend fun listByType(type: String): List<ScriptEntity>

    /**
     * MIN over no rows gives SQL NULL, which is why the result is nullable when the type has no
     * scripts.
     */
    @Query("SELECT MIN(sort_order) FROM scripts WHERE type = :type")
    suspend fun minSortOrder(type: String): Int?

    @Query("SELECT * FROM scripts WHERE id = :id")
    suspend fun getScript(id: Long): ScriptEntity?

    @Query("SELECT * FROM scripts WHERE name = :name LIMIT 1")
    suspend fun findByName(name: String): ScriptEntity?

    @Query("SELECT * FROM scripts WHERE cloud_uuid = :cloudUuid LIMIT 1")
    suspend fun findByCloudUuid(cloudUuid: String): ScriptEntity?

    @Query("SELECT COUNT(*) FROM scripts")
    suspend fun countAll(): Int

    // ------- points -------
    @Query("SELECT * FROM script_points WHERE script_id = :scriptId ORDER BY index_in_sequence")
    fun observePoints(scriptId: Long): Flow<List<ScriptPointEntity>>

    @Query("SELECT * FROM script_points WHERE script_id = :scriptId ORDER BY index_in_sequence")
    suspend fun getPoints(scriptId: Long): List<ScriptPointEntity>

    /**
     * This uses the default ABORT strategy, so a single conflicting row makes the whole call fail.
     */
    @Insert
    suspend fun insertPoints(points: List<ScriptPointEntity>)

    @Query("DELETE FROM script_points WHERE script_id = :scriptId")
    suspend fun clearPoints(scriptId: Long)

    /**
     * The transaction makes the clear and the insert atomic. If insertPoints throws, the delete is
     * rolled back and the old points remain. An empty list leaves the script with no points.
     */
    @Transaction
    suspend fun replacePoints(scriptId: Long, points: List<ScriptPointEntity>) {
        clearPoints(scriptId)
        insertPoints(points)
    }

    // ------- actions -------
    @Query("SELECT * FROM script_actions WHERE script_id = :scriptId ORDER BY index_in_sequence")
    suspend fun getActions(scriptId: Long): List<ScriptActionEntity>

    @Insert
    suspend fun insertActions(actions: List<ScriptActionEntity>)

    @Query("DELETE FROM script_actions WHERE script_id = :scriptId")
    suspend fun clearActions(scriptId: Long)

    /**
     * Same all-or-nothing delete-then-insert as replacePoints, applied to actions.
     */
    @Transaction
    suspend fun replaceActions(scriptId: Long, actions: List<ScriptActionEntity>) {
        clearActions(scriptId)
        insertActions(actions)
    }
}
