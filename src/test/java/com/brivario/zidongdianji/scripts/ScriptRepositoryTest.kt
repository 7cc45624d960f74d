package com.brivario.zidongdianji.scripts

import com.brivario.zidongdianji.data.local.entity.ScriptPointEntity
import com.brivario.zidongdianji.data.remote.dto.CloudScriptActionDto
import com.brivario.zidongdianji.data.remote.dto.CloudScriptDto
import com.brivario.zidongdianji.data.remote.dto.CloudScriptPointDto
import com.brivario.zidongdianji.data.repository.ScriptWriteResult
import kotlinx.coroutines.flow.first
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScriptRepositoryTest {
    @Before
    fun setUp() = reset()

    private fun recorderNames() = repo { listRecorderScripts() }.map { it.name }

    @Test
    fun namesAreTrimmedAndUniqueAcrossTypes() {
        val clicker = repo { saveClickerScript(null, "  甲  ", 100L, 1, emptyList()) } as ScriptWriteResult.Success
        assertEquals("甲", repo { getScript(clicker.scriptId) }!!.name)
        assertEquals(ScriptWriteResult.DuplicateName, repo { saveRecorderScript(" 甲", 0L, 1, emptyList()) })
        assertEquals(ScriptWriteResult.EmptyName, repo { saveRecorderScript("  ", 0L, 1, emptyList()) })
        val rec = recorder("乙")
        assertEquals(ScriptWriteResult.DuplicateName, repo { renameScript(rec, "甲 ") })
        assertEquals(ScriptWriteResult.Success(clicker.scriptId), repo { saveClickerScript(clicker.scriptId, "甲", 200L, 2, emptyList()) })
        assertEquals(ScriptWriteResult.DuplicateName, repo { saveContinuedRecorder(rec, "甲", emptyList()) })
    }

    @Test
    fun newScriptsComeFirstAndMoveStopsAtTheEnds() {
        val a = recorder("A")
        val b = recorder("B")
        val c = recorder("C")
        assertEquals(listOf("C", "B", "A"), recorderNames())
        assertEquals(listOf("C", "B", "A"), repo { observeRecorderScripts().first() }.map { it.name })
        assertEquals(emptyList<Long>(), repo { moveRecorderScript(c, -1) })
        assertEquals(emptyList<Long>(), repo { moveRecorderScript(a, 1) })
        assertEquals(setOf(a, b, c), repo { moveRecorderScript(c, 1) }.toSet())
        assertEquals(listOf("B", "C", "A"), recorderNames())
        assertEquals(listOf(a, c), repo { moveRecorderScript(a, -1) })
        assertEquals(listOf("B", "A", "C"), recorderNames())
        recorder("D")
        assertEquals(listOf("D", "B", "A", "C"), recorderNames())
    }

    @Test
    fun truncateKeepsOnlyValidCounts() {
        val id = recorder("截断", steps = 3)
        assertEquals(-1, repo { truncateRecorderActions(id, -1) })
        assertEquals(-1, repo { truncateRecorderActions(id, 4) })
        assertEquals(-1, repo { truncateRecorderActions(id + 100, 1) })
        assertEquals(0, repo { truncateRecorderActions(id, 3) })
        assertEquals(2, repo { truncateRecorderActions(id, 1) })
        assertEquals(listOf(0 to 0L), repo { getActions(id) }.map { it.ord to it.tMs })
        assertEquals(1, repo { truncateRecorderActions(id, 0) })
        assertTrue(repo { getActions(id) }.isEmpty())
    }

    @Test
    fun cloudImportClearsTheOtherStepsAndDeleteLeavesNoSteps() {
        val points = listOf(ScriptPointEntity(scriptId = 0, ord = 0, x = 0.1f, y = 0.2f))
        val id = (repo { saveClickerScript(null, "云", 0L, 1, points) } as ScriptWriteResult.Success).scriptId
        val uuid = repo { getScript(id) }!!.cloudUuid!!
        val remote = CloudScriptDto(uuid, "云端", "RECORDER", "MULTI", 0L, 3, false, 0L, false, 0, 1L, 2L,
            emptyList(), listOf(CloudScriptActionDto(0, "CLICK", 0L, 0.3f, 0.4f)))
        repo { importFromCloud(remote, existingId = id) }
        val imported = repo { getScript(id) }!!
        assertEquals(listOf("云端", "RECORDER", "2"), listOf(imported.name, imported.type, imported.cloudSyncedAt.toString()))
        assertTrue(repo { getPoints(id) }.isEmpty())
        assertEquals(1, repo { getActions(id) }.size)

        repo { importFromCloud(remote.copy(type = "CLICKER", points = listOf(CloudScriptPointDto(0, 0.5f, 0.5f))), existingId = id) }
        assertTrue(repo { getActions(id) }.isEmpty())
        assertEquals(1, repo { getPoints(id) }.size)

        assertEquals(uuid, repo { delete(id) })
        assertTrue(repo { getPoints(id) }.isEmpty())
        val rec = recorder("删")
        repo { delete(rec) }
        assertTrue(repo { getActions(rec) }.isEmpty())
    }
}
