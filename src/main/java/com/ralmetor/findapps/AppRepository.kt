/*
 * Passes each call straight through to AppDao with the same arguments, so the layers above reach
 * the database only through this class.
 */
package com.ralmetor.findapps

import kotlinx.coroutines.flow.Flow

class AppRepository(private val appDao: AppDao) {
    /**
     * This is a getter, so each read calls getAllApps() again instead of keeping one Flow.
     */
    val allApps: Flow<List<AppEntity>>
        get() = appDao.getAllApps()

    suspend fun getAppCount(): Int {
        return appDao.getAppCount()
    }

    suspend fun insert(app: AppEntity) {
        appDao.insert(app)
    }

    suspend fun insertAll(apps: List<AppEntity>) {
        appDao.insertAll(apps)
    }

    suspend fun update(app: AppEntity) {
        appDao.update(app)
    }

    suspend fun deleteByPackageNames(packageNames: List<String>) {
        appDao.deleteByPackageNames(packageNames)
    }

    suspend fun deleteByPackageName(packageName: String) {
        appDao.deleteByPackageName(packageName)
    }
}
