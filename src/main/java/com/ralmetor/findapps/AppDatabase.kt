/*
 * Room database holding only the AppEntity table, at schema version 3.
 */
package com.ralmetor.findapps

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [AppEntity::class], version = 3, exportSchema = true)
abstract class AppDatabase : RoomDatabase() {
    abstract fun appDao(): AppDao
}
