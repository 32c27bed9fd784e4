package com.ralmetor.findapps

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.blankj.utilcode.util.SPStaticUtils
import org.robolectric.Shadows.shadowOf

val context: Context get() = ApplicationProvider.getApplicationContext()

private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

fun launchApp(): ActivityScenario<MainActivity> =
    ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

/** Installs a package in Robolectric's package manager; a launchable one gets a launcher activity. */
fun installApp(packageName: String, label: String, launchable: Boolean = true) {
    val packageManager = shadowOf(context.packageManager)
    packageManager.installPackage(PackageInfo().apply {
        this.packageName = packageName
        applicationInfo = ApplicationInfo().apply {
            this.packageName = packageName
            nonLocalizedLabel = label
        }
    })
    if (launchable) {
        val component = ComponentName(packageName, "$packageName.Main")
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(
            component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
}

/** Closes the activities that the test launched, so that their view models stop. */
fun closeApp() {
    scenarios.forEach { it.close() }
    scenarios.clear()
}

/** Two launchable apps and one without a launch intent. */
fun installSampleApps() {
    installApp("com.example.mail", "Mail Box")
    installApp("com.example.notes", "Quick Notes")
    installApp("com.example.service", "Mail Service", launchable = false)
}

/**
 * The tests of one Robolectric sandbox share the app's statics: this closes the last test's
 * database, deletes the database and sets the saved consent.
 */
fun resetApp(agreed: Boolean) {
    val db = DatabaseInstance::class.java.getDeclaredField("db").apply { isAccessible = true }
    (db.get(null) as AppDatabase?)?.close()
    db.set(null, null)
    context.deleteDatabase("app-database")
    SPStaticUtils.put("isAgreePrivacy", agreed)
}
