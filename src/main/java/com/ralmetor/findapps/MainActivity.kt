package com.ralmetor.findapps

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.SPStaticUtils
import com.ralmetor.findapps.ui.theme.bgColor

class MainActivity : ComponentActivity() {
    companion object {
        lateinit var appViewModel: AppViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DatabaseInstance.initialize(this)
        // The view model reads the installed packages as soon as it is made, so it waits for
        // the consent that the splash screen asks for.
        if (SPStaticUtils.getBoolean("isAgreePrivacy")) createAppViewModel()
        setContent {
            MaterialTheme {
                SetStatusBarColor(bgColor)
                SetNavigationBarColor(bgColor)
                AppNavHost(this) { agreed -> if (agreed) createAppViewModel() }
            }
        }
    }

    private fun createAppViewModel() {
        val repository = AppRepository(DatabaseInstance.db.appDao())
        appViewModel = ViewModelProvider(this, AppViewModelFactory(repository))[AppViewModel::class.java]
    }
}
