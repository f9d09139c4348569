package com.dradedex.app.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dradedex.app.HanaApplication
import com.dradedex.app.data.settings.PreferencesEdit
import com.dradedex.app.data.settings.SettingsData
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

internal val container get() = ApplicationProvider.getApplicationContext<HanaApplication>().appContainer

internal fun settings(): SettingsData = runBlocking { container.settingsRepository.current() }

internal fun edit(edit: PreferencesEdit) = runBlocking { container.settingsRepository.update(edit) }

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(5_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

internal fun ComposeTestRule.waitForToast(text: String) = waitUntil(5_000) { ShadowToast.getTextOfLatestToast() == text }

/** Opens the settings tab and, when named, one of its pages. */
internal fun ComposeTestRule.openSettings(entry: String? = null) {
    onNodeWithText("设置").performClick()
    entry?.let { clickText(it) }
}

internal fun ComposeTestRule.clickText(text: String, index: Int = 0) {
    waitForText(text)
    onAllNodesWithText(text)[index].performScrollTo().performClick()
}

internal fun ComposeTestRule.typeInto(label: String, text: String) {
    onNodeWithText(label).performScrollTo().performTextReplacement(text)
}

/** The switch or checkbox beside the label. */
internal fun ComposeTestRule.toggle(label: String) {
    onNode(isToggleable() and hasAnySibling(hasText(label))).performScrollTo().performClick()
}

/** Answers the document picker the last click opened with the given file. */
internal fun AndroidComposeTestRule<*, out Activity>.pickFile(uri: Uri) {
    waitForIdle()
    val shadow = shadowOf(activity)
    val started = shadow.nextStartedActivityForResult
    shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
}
