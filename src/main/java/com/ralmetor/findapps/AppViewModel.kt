/*
 * Keeps a search query and a filtered, ranked list of installed apps that are cached in a
 * repository. On creation it fills or syncs the database from PackageManager on the IO dispatcher
 * and saves each icon as a PNG under filesDir. Each emission of the database list after that, and
 * each query change, reruns filterApps. filterApps matches the whole query and its
 * whitespace-separated parts, then sorts the results and writes highlight ranges into each entity.
 * isLoading stays true until the database first delivers a non-empty list, and openApp launches an
 * app and stores a higher search count for it.
 */
package com.ralmetor.findapps

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.widget.Toast
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.LogUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(private val repository: AppRepository) : ViewModel() {

    // 保存当前的搜索关键字
    private val _hint = MutableStateFlow("")

    // 筛选出的应用列表（直接存储最终结果）
    private val _filteredApps = MutableStateFlow<List<AppEntity>>(emptyList())
    /**
     * Shared eagerly and starting empty, so filterApps does nothing until the repository's first
     * non-empty emission arrives.
     */
    internal val dbApps = repository.allApps
        .distinctUntilChanged()
        .stateIn(
            viewModelScope,
            started = SharingStarted.Eagerly,
            initialValue = emptyList()
        )
    // 公开的状态流
    val hint: StateFlow<String> get() = _hint.asStateFlow()
    val filteredApps: StateFlow<List<AppEntity>> get() = _filteredApps.asStateFlow()
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> get() = _isLoading.asStateFlow()
    init {
        // 检查并初始化数据库
        checkAndInitializeDatabase()

        // Pairs the query with the database list so that either one can trigger a refilter; the
        // list itself is discarded because filterApps reads dbApps directly.
        viewModelScope.launch {
           snapshotFlow {
                hint.value to dbApps.value
            }.collect { (searchHint, _) ->
                filterApps(searchHint)
            }
        }
    }

    // 更新搜索关键字，并直接更新 filteredApps
    fun updateHint(newHint: String) {
        _hint.value = newHint
        // Filters at once instead of waiting for the collector in init.
        filterApps(newHint)  // 直接进行搜索和排序，并更新 filteredApps
    }

    // 根据关键字过滤应用，并更新 _filteredApps
    internal fun filterApps(inputQuery: String) {
        val query = inputQuery.trim()  // 去除首尾空格
        val appsFromDB = dbApps.value
        // With an empty database the previous result is left in place rather than cleared.
        if (appsFromDB.isEmpty()) return

        // 搜索策略 1：直接匹配
        val exactMatches = appsFromDB.filter { it.appName.contains(query, ignoreCase = true) }

        // 搜索策略 2：按空格拆分
        val queryParts = query.split(Regex("\\s+"))
        // One app can appear here once per matching part; the distinct() below keeps its first
        // occurrence, which puts exact matches ahead.
        val splitMatches = queryParts.flatMap { part ->
            appsFromDB.filter { it.appName.contains(part, ignoreCase = true) }
        }

        // 按匹配优先级合并结果（直接匹配的应用优先）
        val combinedResults = (exactMatches + splitMatches).distinct()

        // 排序：优化匹配优先级
        val sortedResults = combinedResults.sortedWith(
            compareByDescending<AppEntity> { it.appName.contains(query, ignoreCase = true) }
                .thenByDescending { app ->
                    queryParts.count { part -> app.appName.contains(part, ignoreCase = true) }
                }
        )

        // 计算高亮显示范围
        sortedResults.forEach { app ->
            app.highlightRanges = mutableListOf<Pair<Int, Int>>().apply {
                // 处理分割后的各部分高亮
                queryParts.forEach { part ->
                    var partIndex = app.appName.indexOf(part, ignoreCase = true)
                    // Each range is start inclusive and end exclusive. The search restarts one
                    // character later, so overlapping hits are all recorded: "aa" in "aaa" gives
                    // (0,2) and (1,3).
                    while (partIndex >= 0) {
                        add(partIndex to partIndex + part.length)
                        partIndex = app.appName.indexOf(part, partIndex + 1, ignoreCase = true)
                    }
                }
            }
        }
        // 更新成员变量
        _filteredApps.value = sortedResults
    }

    private fun checkAndInitializeDatabase() {
        viewModelScope.launch(Dispatchers.IO) {
            val count = repository.getAppCount()
            // When the database is empty, every installed package is inserted. Otherwise
            // updateDatabaseIfNeeded starts its own coroutine, so the collection below begins
            // without waiting for the sync.
            if (count <= 0) {
                val appsList = getAllInstalledAppPackageNames()
                insertIntoDBByPackageNames(appsList)
            } else {
                updateDatabaseIfNeeded()
            }
            // Collecting a StateFlow never completes, so this coroutine lives as long as the
            // ViewModel and reruns filtering on every non-empty update.
            dbApps.collect { apps ->
                if (apps.isNotEmpty()) {
                    LogUtils.d("数据库的数据量：${apps.size}")
                    filterApps(hint.value)
                    _isLoading.value = false
                }
            }
        }
    }

    private fun getAllInstalledAppPackageNames(): List<String> {
        val context = MyApplication.applicationContext()
        val pm = context.packageManager
        // Includes every application visible to this app, launchable or not; only the package
        // names are kept.
        val packages = pm.getInstalledApplications(PackageManager.GET_META_DATA)
        return packages.map { it.packageName }
    }

    private suspend fun insertIntoDBByPackageNames(packageNamesList: List<String>) {
        val context = MyApplication.applicationContext()
        val pm = context.packageManager
        val updatedApps = mutableListOf<AppEntity>()
        for (packageName in packageNamesList) {
            try {
                val packageInfo = pm.getPackageInfo(packageName, 0)
                val applicationInfo = packageInfo.applicationInfo
                // The label and the icon are read from the same ApplicationInfo that gives the
                // cache file its name.
                val appName = applicationInfo.loadLabel(pm).toString()
                val icon = applicationInfo.loadIcon(pm)
                val iconPath = cacheDrawableToFile(icon, "${applicationInfo.packageName}.png")
                val appEntity = AppEntity(packageName, appName, iconPath).apply {
                    // Marks apps that have no launcher entry, such as services or libraries.
                    isLaunchable = pm.getLaunchIntentForPackage(packageName) != null
                }
                updatedApps.add(appEntity)
                // Rows are inserted one at a time, so a failure partway leaves the earlier rows
                // stored.
                repository.insert(appEntity)
                LogUtils.d("插入一条数据")
                // Shows the database list plus the new row during the first load, without applying
                // the current query.
                _filteredApps.value = dbApps.value + appEntity
            } catch (e: PackageManager.NameNotFoundException) {
                // 包名未找到时跳过
            }
        }
    }

    private suspend fun cacheDrawableToFile(drawable: Drawable, filename: String): String {
        return withContext(Dispatchers.IO) {
            val bitmap = drawableToBitmap(drawable)
            val cacheDir = MyApplication.applicationContext().filesDir
            // One file per package in filesDir; a later insert for the same package overwrites it.
            val file = File(cacheDir, filename)
            try {
                FileOutputStream(file).use { fos ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                    fos.flush()
                }
            } catch (e: IOException) {
                // The path is still returned after a write error, so the stored path may point to
                // a missing or partial file.
                e.printStackTrace()
            }
            file.absolutePath
        }
    }

    private fun drawableToBitmap(drawable: Drawable): Bitmap {
        // Uses the drawable's bounds when they are set and otherwise its intrinsic size.
        val width = if (drawable.bounds.isEmpty) drawable.intrinsicWidth else drawable.bounds.width()
        val height = if (drawable.bounds.isEmpty) drawable.intrinsicHeight else drawable.bounds.height()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        // Resets the drawable's bounds to fill the bitmap, which changes the bounds on the
        // drawable that was passed in.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    fun openApp(context: Context, packageName: String, appInfo: AppEntity) {
        val pm = MyApplication.applicationContext().packageManager
        val intent = pm.getLaunchIntentForPackage(packageName)?.apply {
            // A new task is needed because the caller's context may not be an Activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        intent?.let {
            context.startActivity(it)
            viewModelScope.launch(Dispatchers.IO) {
                // 更新应用的搜索次数
                appInfo.incrementSearchTimes()
                // 更新到数据库
                val dao = DatabaseInstance.db.appDao()
                // The row is written through the DAO directly rather than through the repository;
                // dbApps picks up the change on its next emission.
                dao.update(appInfo)

            }
        } ?: Toast.makeText(
            MyApplication.applicationContext(),
            context.getString(R.string.can_not_open_hint),
            Toast.LENGTH_LONG
        ).show()

    }

    private fun updateDatabaseIfNeeded() {
        viewModelScope.launch(Dispatchers.IO) {
            val appsList = getAllInstalledAppPackageNames()
            // Takes one snapshot of the stored list; rows for uninstalled packages are deleted,
            // and packages not yet stored are inserted.
            val appsFromDB = repository.allApps.first()
            appsFromDB.forEach { appFromDB ->
                if (!appsList.contains(appFromDB.packageName)) {
                    repository.deleteByPackageName(appFromDB.packageName)
                }
            }
            val appsToInsertList = appsList.filter { packageName ->
                appsFromDB
                    .none { it.packageName == packageName }
            }
            if (appsToInsertList.isNotEmpty()) {
                insertIntoDBByPackageNames(appsToInsertList)
            }
        }
    }

    /**
     * Compares package name, label and icon path only, so the launchable flag and the search count
     * are ignored.
     */
    private fun AppEntity.isEqualTo(other: AppEntity): Boolean {
        return packageName == other.packageName &&
                appName == other.appName &&
                appIconPath == other.appIconPath
    }
}
