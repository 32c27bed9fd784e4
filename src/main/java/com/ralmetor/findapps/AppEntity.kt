/*
 * Room table row for one installed app, keyed by package name; drawable and highlightRanges are
 * marked @Ignore, so they are not stored and must be set again after each load.
 */
package com.ralmetor.findapps

import android.graphics.drawable.Drawable
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity
data class AppEntity(
    @PrimaryKey
    val packageName: String, // 应用包名，作为唯一标识符
    val appName: String = "", // 应用名称
    val appIconPath: String = "", // 应用图标路径
    var searchTimes: Int = 0, // 应用被搜索次数
    var isLaunchable: Boolean = true, // 应用是否可启动
) {
    @Ignore
    var drawable: Drawable? = null // 应用图标的Drawable对象

    @Ignore
    var highlightRanges: List<Pair<Int, Int>> = emptyList() // 搜索结果中应用名称部分的查询关键字的范围列表

    /**
     * Changes only this object; the new count reaches the table only when the entity is written
     * again.
     */
    fun incrementSearchTimes() {
        searchTimes++
    }
}
