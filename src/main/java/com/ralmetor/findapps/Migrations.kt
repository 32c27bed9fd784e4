/*
 * Room migrations for the AppEntity table: 1 to 2 adds searchTimes and 2 to 3 adds isLaunchable.
 * Both columns are NOT NULL with default 0, so rows from older files keep their data.
 */
package com.ralmetor.findapps

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // 添加一个新的 "searchTimes" 列，默认值为 0
        db.execSQL("ALTER TABLE AppEntity ADD COLUMN searchTimes INTEGER NOT NULL DEFAULT 0")
    }
}
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // 添加一个新的 "isLaunchable" 列，默认值为 0
        db.execSQL("ALTER TABLE AppEntity ADD COLUMN isLaunchable INTEGER NOT NULL DEFAULT 0") // 0 代表 false
    }
}
