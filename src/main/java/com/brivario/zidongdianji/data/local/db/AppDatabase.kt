package com.brivario.zidongdianji.data.local.db

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.brivario.zidongdianji.data.local.dao.ScriptDao
import com.brivario.zidongdianji.data.local.entity.ScriptActionEntity
import com.brivario.zidongdianji.data.local.entity.ScriptEntity
import com.brivario.zidongdianji.data.local.entity.ScriptPointEntity

@Database(
    entities = [ScriptEntity::class, ScriptPointEntity::class, ScriptActionEntity::class],
    version = 3,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun scriptDao(): ScriptDao

    companion object {
        /** v2：录制脚本（scripts.type，script_actions 表）；已有脚本均为连点器。 */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `scripts` ADD COLUMN `type` TEXT NOT NULL DEFAULT 'CLICKER'")
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `script_actions` (" +
                        "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `script_id` INTEGER NOT NULL, " +
                        "`index_in_sequence` INTEGER NOT NULL, `action_type` TEXT NOT NULL, `t_ms` INTEGER NOT NULL, " +
                        "`x` REAL, `y` REAL, `x2` REAL, `y2` REAL, `duration_ms` INTEGER NOT NULL, `payload_json` TEXT, " +
                        "FOREIGN KEY(`script_id`) REFERENCES `scripts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)",
                )
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_script_actions_script_id` ON `script_actions` (`script_id`)")
            }
        }

        /** v3：云同步与手动排序（sort_order、cloud_uuid、cloud_synced_at）。 */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // sort_order 全为 0 时按 updated_at 排，与升级前的顺序一致
                db.execSQL("ALTER TABLE `scripts` ADD COLUMN `sort_order` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `scripts` ADD COLUMN `cloud_uuid` TEXT")
                db.execSQL("ALTER TABLE `scripts` ADD COLUMN `cloud_synced_at` INTEGER")
            }
        }
    }
}
