package com.brivario.zidongdianji.scripts

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.brivario.zidongdianji.data.local.db.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MigrationTest {
    @Test
    fun version1DatabaseKeepsItsScriptsAfterUpgrade() {
        val context = RuntimeEnvironment.getApplication()
        val file = context.getDatabasePath("v1.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `scripts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, " +
                "`mode` TEXT NOT NULL, `interval_ms` INTEGER NOT NULL, `repeat_count` INTEGER NOT NULL, " +
                "`repeat_until_stop` INTEGER NOT NULL, `jitter_ms` INTEGER NOT NULL, `is_favorite` INTEGER NOT NULL, " +
                "`created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, `last_run_at` INTEGER)")
            db.execSQL("CREATE TABLE `script_points` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`script_id` INTEGER NOT NULL, `index_in_sequence` INTEGER NOT NULL, `x` REAL NOT NULL, `y` REAL NOT NULL, " +
                "`delay_ms` INTEGER NOT NULL, `hold_ms` INTEGER NOT NULL, `gesture_type` TEXT NOT NULL, `x2` REAL, " +
                "`y2` REAL, `note` TEXT, FOREIGN KEY(`script_id`) REFERENCES `scripts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)")
            db.execSQL("CREATE INDEX `index_script_points_script_id` ON `script_points` (`script_id`)")
            db.execSQL("INSERT INTO scripts VALUES (7, '旧连点', 'MULTI', 500, 3, 0, 0, 1, 10, 20, NULL)")
            db.execSQL("INSERT INTO script_points VALUES (1, 7, 0, 0.1, 0.2, 0, 0, 'CLICK', NULL, NULL, NULL)")
            db.version = 1
        }

        val db = Room.databaseBuilder(context, AppDatabase::class.java, "v1.db")
            .addMigrations(AppDatabase.MIGRATION_1_2, AppDatabase.MIGRATION_2_3)
            .build()
        val dao = db.scriptDao()
        runBlocking(Dispatchers.IO) {
            val old = dao.getScript(7)!!
            assertEquals(listOf("旧连点", "CLICKER", 500L, 3, 0, null), listOf(old.name, old.type, old.intervalMs, old.repeatCount, old.sortOrder, old.cloudUuid))
            assertTrue(old.isFavorite)
            assertEquals(listOf(0.1f to 0.2f), dao.getPoints(7).map { it.x to it.y })
            val rec = dao.insertScript(old.copy(id = 0, name = "录制", type = "RECORDER"))
            dao.insertActions(listOf(action().copy(scriptId = rec)))
            assertEquals(1, dao.getActions(rec).size)
            dao.deleteScript(7)
            assertTrue(dao.getPoints(7).isEmpty())
        }
        db.close()
    }
}
