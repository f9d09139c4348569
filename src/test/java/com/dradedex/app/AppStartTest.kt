package com.dradedex.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnTheCharactersTabAndAsksForASecondBackPress() {
        compose.onNodeWithText("聊天").assertExists()
        compose.onNodeWithText("生图").assertExists()
        compose.onNodeWithText("设置").assertExists()

        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("再按一次退出").assertExists()
        compose.activityRule.scenario.onActivity { assert(!it.isFinishing) }
    }
}
