/*
 * Room data access object for AppEntity rows, matched by packageName in the delete queries.
 * getAllApps returns a Flow that re-emits the full table after each change, while the other
 * methods suspend.
 */
package com.ralmetor.findapps

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AppDao {
    /**
     * Uses the default conflict strategy, so a conflicting row fails here, unlike insertAll, which
     * replaces it.
     */
    @Insert
    suspend fun insert(app: AppEntity)

    @Query("SELECT * FROM AppEntity")
    fun getAllApps(): Flow<List<AppEntity>>

    @Query("DELETE FROM AppEntity WHERE packageName = :packageName")
    suspend fun deleteByPackageName(packageName: String)

    /**
     * An empty list matches no rows and deletes nothing.
     */
    @Query("DELETE FROM AppEntity WHERE packageName IN (:packageNames)")
    suspend fun deleteByPackageNames(packageNames: List<String>)

    @Query("SELECT COUNT(*) FROM AppEntity")
    suspend fun getAppCount(): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(apps: List<AppEntity>)

    @Update
    suspend fun update(app: AppEntity)
}
