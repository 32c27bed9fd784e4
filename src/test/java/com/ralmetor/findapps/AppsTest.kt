/*
 * Robolectric tests of the installed-app scan, its sync with stored rows, the search box and
 * tapping an app. Before each test the consent is stored and three sample packages are installed,
 * two with a launcher activity; after it the launched activities are closed. Work runs off the
 * test thread, so checks poll with waitUntil and read the database by blocking on the DAO's flow.
 */
package com.ralmetor.findapps

import android.content.Intent
import android.view.inputmethod.InputMethodManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppsTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        resetApp(agreed = true)
        installSampleApps()
    }

    @After
    fun tearDown() = closeApp()

    /**
     * first() takes the flow's current list once instead of collecting it.
     */
    private fun storedApps() = runBlocking { DatabaseInstance.db.appDao().getAllApps().first() }

    private fun stored(packageName: String) = storedApps().firstOrNull { it.packageName == packageName }

    private fun waitForApp(name: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(name).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Items are compared by the left edge of their text in root coordinates: the smaller edge is
     * shown first.
     */
    private fun left(name: String) = rule.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.left

    @Test
    fun firstScanStoresAndShowsEveryInstalledPackage() {
        launchApp()
        // Four rows: the three sample packages plus one package these tests did not install.
        rule.waitUntil(10_000) { storedApps().size == 4 }
        val mail = stored("com.example.mail")!!
        assertEquals("Mail Box", mail.appName)
        assertTrue(mail.isLaunchable)
        // The icon is written as <packageName>.png in filesDir and must not be empty.
        assertEquals(File(context.filesDir, "com.example.mail.png").absolutePath, mail.appIconPath)
        assertTrue(File(mail.appIconPath).length() > 0)
        assertEquals(false, stored("com.example.service")!!.isLaunchable)
        listOf("Mail Box", "Quick Notes", "Mail Service").forEach(::waitForApp)
    }

    @Test
    fun laterStartDeletesRemovedAndAddsNewPackages() {
        // The database is opened first so the seeded rows land in the same file the app then
        // reads; com.example.gone is not installed, com.example.mail is.
        DatabaseInstance.initialize(context)
        runBlocking {
            AppRepository(DatabaseInstance.db.appDao()).insertAll(
                listOf(AppEntity("com.example.mail", "Mail Box"), AppEntity("com.example.gone", "Gone")))
        }
        launchApp()
        // The stale row is deleted and the missing packages are added, leaving four rows.
        rule.waitUntil(10_000) { stored("com.example.gone") == null && storedApps().size == 4 }
        waitForApp("Quick Notes")
    }

    @Test
    fun searchFiltersRanksHighlightsAndClears() {
        launchApp()
        waitForApp("Quick Notes")
        // Upper-case MAIL still matches Mail Box and Mail Service, so matching ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("MAIL")
        rule.onAllNodesWithText("Quick Notes").assertCountEquals(0)
        rule.onNodeWithText("Mail Service").assertExists()

        // No app holds the whole query; the app holding two of its parts comes first.
        rule.onNode(hasSetTextAction()).performTextReplacement("quick mail service")
        // Mail Service holds two query words, mail and service; Quick Notes holds only quick.
        assertTrue(left("Mail Service") < left("Quick Notes"))
        val text = rule.onNodeWithText("Mail Service").fetchSemanticsNode().config
            .getOrNull(SemanticsProperties.Text)!!.single()
        // In Mail Service, Mail spans 0 to 4 and Service 5 to 12, leaving the space at 4 plain.
        assertEquals(setOf(0 to 4, 5 to 12), text.spanStyles.map { it.start to it.end }.toSet())

        rule.onNode(hasSetTextAction()).performTextReplacement("zzz")
        rule.onNodeWithText("没找到").assertExists()
        // The only clickable node that is not the text field must be the clear button; it brings
        // back the full list and empties the view model's hint.
        rule.onNode(hasClickAction() and !hasSetTextAction()).performClick()
        listOf("Mail Box", "Quick Notes", "Mail Service").forEach(::waitForApp)
        assertEquals("", MainActivity.appViewModel.hint.value)

        val keyboard = shadowOf(context.getSystemService(InputMethodManager::class.java))
        // Typing left the keyboard open; a tap at the horizontal middle, 70 % down the root, must
        // hide it.
        assertTrue(keyboard.isSoftInputVisible)
        rule.onRoot().performTouchInput { click(Offset(width / 2f, height * 0.7f)) }
        rule.waitForIdle()
        assertFalse(keyboard.isSoftInputVisible)
    }

    @Test
    fun tapOpensLaunchableAppAndCountsItElseShowsToast() {
        launchApp()
        waitForApp("Mail Service")
        rule.onNodeWithText("Quick Notes").performClick()
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("com.example.notes", intent.component!!.packageName)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // The count is stored asynchronously after the launch, so it is polled.
        rule.waitUntil(10_000) { stored("com.example.notes")!!.searchTimes == 1 }

        rule.onNodeWithText("Mail Service").performClick()
        assertEquals(context.getString(R.string.can_not_open_hint), ShadowToast.getTextOfLatestToast())
        // The earlier start was already taken by nextStartedActivity, so null means this tap
        // started nothing.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        assertEquals(0, stored("com.example.service")!!.searchTimes)
    }
}
