package com.ralmetor.findapps

import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app in its host, Robolectric, with a few apps installed, and prints what the screen
 * shows; on the consent screen it taps 同意 and prints the main screen too.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        installSampleApps()
        launchApp()
        println(rule.onRoot().printToString())
        if (rule.onAllNodesWithText("同意").fetchSemanticsNodes().isNotEmpty()) {
            rule.onNodeWithText("同意").performClick()
            rule.waitUntil(10_000) { rule.onAllNodesWithText("Quick Notes").fetchSemanticsNodes().isNotEmpty() }
            println(rule.onRoot().printToString())
        }
    }
}
