/*
 * Launches MainActivity under Robolectric and checks the opening screen and the double back-press
 * exit. The tab labels "聊天", "生图" and "设置" must be on screen. The first back press shows the
 * "再按一次退出" hint and leaves the activity running. A second press then finishes it.
 */
package com.dradedex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnTheCharactersTabAndExitsOnASecondBackPress() {
        // The rule has already started the activity, so the tab labels are checked straight away,
        // with no wait.
        compose.onNodeWithText("聊天").assertExists()
        compose.onNodeWithText("生图").assertExists()
        compose.onNodeWithText("设置").assertExists()

        // The exit window is measured on elapsedRealtime, which starts near zero here.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10))
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("再按一次退出").assertExists()
        compose.activityRule.scenario.onActivity { assertFalse(it.isFinishing) }

        // The second press and the isFinishing check run in one onActivity block. No clock advance
        // separates this press from the first, so it lands inside the exit window.
        compose.activityRule.scenario.onActivity {
            it.onBackPressedDispatcher.onBackPressed()
            assertTrue(it.isFinishing)
        }
    }
}
