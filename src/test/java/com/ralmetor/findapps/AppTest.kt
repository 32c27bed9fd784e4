/*
 * Robolectric UI tests of the consent screen, its exit and privacy actions, the remembered consent
 * and the about screen. Each test calls resetApp to set the saved consent and drop the database,
 * then launchApp. tearDown closes every activity those launches opened.
 */
package com.ralmetor.findapps

import android.content.Intent
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.blankj.utilcode.util.SPStaticUtils
import com.ralmetor.findapps.ui.theme.bgColor
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @After
    fun tearDown() = closeApp()

    // The search field shows at once, the title bar once the apps are loaded.
    private fun waitForMainScreen() = rule.waitUntil(10_000) {
        // Both queries must find a node in the same poll; waitUntil re-runs the block until it
        // returns true and throws once 10 000 ms pass.
        rule.onAllNodesWithText(context.getString(R.string.hint)).fetchSemanticsNodes().isNotEmpty() &&
            rule.onAllNodesWithContentDescription("").fetchSemanticsNodes().isNotEmpty()
    }

    private fun assertViewStarted(url: String) {
        // nextStartedActivity takes one recorded start and removes it from Robolectric's queue, or
        // gives null when none is left.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
        // openUrl starts from the application context, so the intent must carry NEW_TASK.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun consentScreenAgreeOpensMainAndIsRemembered() {
        resetApp(agreed = false)
        val scenario = launchApp()
        rule.onNodeWithText("欢迎使用查应用", substring = true).assertExists()
        rule.onNodeWithText("注意在使用过程中", substring = true).assertExists()
        rule.onNodeWithText("退出").assertExists()
        scenario.onActivity {
            // MainActivity's SetStatusBarColor and SetNavigationBarColor calls put bgColor on the
            // window.
            assertEquals(bgColor.toArgb(), it.window.statusBarColor)
            assertEquals(bgColor.toArgb(), it.window.navigationBarColor)
        }

        // 同意 stores isAgreePrivacy and, through privacyChanged, creates the view model that fills
        // the main screen.
        rule.onNodeWithText("同意").performClick()
        waitForMainScreen()
        assertTrue(SPStaticUtils.getBoolean("isAgreePrivacy"))
        // resetApp deleted this file, so its presence shows the database was created again during
        // this run.
        assertTrue(context.getDatabasePath("app-database").exists())
        // Splash left the back stack: Back leaves the app.
        scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }

        // The second launch reads the stored flag, so the host starts at main and shows no consent
        // buttons.
        launchApp()
        rule.onAllNodesWithText("同意").assertCountEquals(0)
        waitForMainScreen()
    }

    @Test
    fun exitFinishesTheActivity() {
        resetApp(agreed = false)
        val scenario = launchApp()
        // Exit calls finish on the activity, so isFinishing is already true without waiting.
        rule.onNodeWithText("退出").performClick()
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun consentScreenPrivacyLinkOpensItsUrl() {
        resetApp(agreed = false)
        launchApp()
        rule.onNodeWithText("《隐私协议》").performClick()
        assertViewStarted("https://developer.example/privacy/find_apps_privacy_policy.html")
    }

    @Test
    fun aboutScreenShowsVersionAndPrivacyLinkAndGoesBack() {
        resetApp(agreed = true)
        launchApp()
        waitForMainScreen()
        // onNodeWithContentDescription fails unless exactly one node matches, so the main screen
        // has a single node with an empty description, the one that opens the about screen.
        rule.onNodeWithContentDescription("").performClick()
        rule.onNodeWithText("关于").assertExists()
        rule.onNodeWithText("V 1.0").assertExists()
        rule.onNodeWithText("示例企业版权所有").assertExists()
        rule.onNodeWithText("Copyright @ 2024 示例企业.All Right Reserved").assertExists()
        rule.onNodeWithText("《查应用隐私协议》").performClick()
        assertViewStarted("https://vendor.example/privacy/find_apps_privacy_policy.html")

        // Several nodes may carry an empty description here, so the first in tree order is taken,
        // and it must pop back to main.
        rule.onAllNodesWithContentDescription("")[0].performClick()
        rule.onAllNodesWithText("关于").assertCountEquals(0)
        waitForMainScreen()
    }
}
