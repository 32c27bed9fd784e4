package com.ralmetor.findapps

import android.app.Application
import android.content.Context
import com.blankj.utilcode.util.Utils

class MyApplication : Application() {
    companion object {
        private lateinit var instance: MyApplication

        fun applicationContext(): Context = instance.applicationContext
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        // SPStaticUtils and LogUtils need utilcode set up with the application.
        Utils.init(this)
    }
}
