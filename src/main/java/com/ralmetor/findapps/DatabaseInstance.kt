/*
 * Holds one shared Room AppDatabase named "app-database", built with MIGRATION_1_2 and
 * MIGRATION_2_3 added.
 */
package com.ralmetor.findapps

import android.content.Context
import androidx.room.Room

object DatabaseInstance {
    /**
     * Reading db before initialize throws; later initialize calls keep the first instance.
     */
    lateinit var db: AppDatabase

    fun initialize(context: Context) {
        if (!::db.isInitialized) {
            db = Room.databaseBuilder(
                context.applicationContext,
                AppDatabase::class.java,
                "app-database"
            ).addMigrations(MIGRATION_1_2)
                .addMigrations(MIGRATION_2_3)
                .build()
        }
    }
}
