/*
 * Checks the Room database against old schemas and the repository's write and read calls. Each
 * test starts from resetApp with consent stored, so no database file is left over.
 */
package com.ralmetor.findapps

import android.content.ContentValues
import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataTest {
    @Before
    fun setUp() = resetApp(agreed = true)

    @Test
    fun versionOneAndTwoDatabasesOpenAtThreeWithRowsKept() {
        // Each pass builds the old schema by hand with plain SQLite: version 1 lacks searchTimes,
        // version 2 has it, and neither has isLaunchable.
        for (version in 1..2) {
            resetApp(agreed = true)
            SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("app-database"), null).use {
                val searchTimes = if (version == 2) ", searchTimes INTEGER NOT NULL" else ""
                it.execSQL("CREATE TABLE AppEntity (packageName TEXT NOT NULL, appName TEXT NOT NULL, " +
                    "appIconPath TEXT NOT NULL$searchTimes, PRIMARY KEY(packageName))")
                it.insert("AppEntity", null, ContentValues().apply {
                    put("packageName", "com.example.mail")
                    put("appName", "Mail Box")
                    put("appIconPath", "/icon.png")
                    if (version == 2) put("searchTimes", 5)
                })
                it.version = version
            }
            // Opening the file through DatabaseInstance must bring it to version 3 without losing
            // the row.
            DatabaseInstance.initialize(context)
            val apps = runBlocking { DatabaseInstance.db.appDao().getAllApps().first() }
            // Version 1 rows get searchTimes 0 from the column default, version 2 keeps its 5, and
            // both get isLaunchable false from 0.
            assertEquals(listOf(AppEntity("com.example.mail", "Mail Box", "/icon.png", if (version == 2) 5 else 0, false)), apps)
            assertEquals(3, DatabaseInstance.db.openHelper.readableDatabase.version)
        }
    }

    @Test
    fun repositoryStoresReplacesUpdatesCountsAndDeletes() = runBlocking {
        DatabaseInstance.initialize(context)
        val repository = AppRepository(DatabaseInstance.db.appDao())
        repository.insert(AppEntity("a", "A"))
        // A second insert with the same packageName throws, while insertAll below replaces row a
        // with A3.
        assertThrows(SQLiteConstraintException::class.java) { runBlocking { repository.insert(AppEntity("a", "A2")) } }
        repository.insertAll(listOf(AppEntity("a", "A3"), AppEntity("b", "B"), AppEntity("c", "C"), AppEntity("d", "D")))
        repository.update(AppEntity("b", "B", searchTimes = 2))
        assertEquals(4, repository.getAppCount())
        // Rows come back ordered A3, B, C, D, with B's searchTimes 2 from update.
        assertEquals(listOf("A3", "B", "C", "D"), repository.allApps.first().map { it.appName })
        assertEquals(2, repository.allApps.first()[1].searchTimes)

        repository.deleteByPackageName("a")
        repository.deleteByPackageNames(listOf("b", "c"))
        // Deleting a, then b and c, leaves only d.
        assertEquals(listOf("d"), repository.allApps.first().map { it.packageName })
        assertEquals(1, repository.getAppCount())
    }
}
