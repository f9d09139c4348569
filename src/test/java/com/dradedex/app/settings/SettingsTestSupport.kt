package com.dradedex.app.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.dradedex.app.HanaApplication
import com.dradedex.app.MainActivity
import com.dradedex.app.data.settings.PreferencesEdit
import com.dradedex.app.data.settings.SettingsData
import java.io.File
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

internal val container get() = ApplicationProvider.getApplicationContext<HanaApplication>().appContainer

internal fun settings(): SettingsData = runBlocking { container.settingsRepository.current() }

internal fun edit(edit: PreferencesEdit) = runBlocking { container.settingsRepository.update(edit) }

internal fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(20_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** Idling inside lets what the IO work posted to the main thread run before each check. */
internal fun ComposeTestRule.waitFor(condition: () -> Boolean) = waitUntil(20_000) {
    waitForIdle()
    condition()
}

internal fun ComposeTestRule.waitForToast(text: String) = waitFor { ShadowToast.getTextOfLatestToast() == text }

/** Opens the settings tab and, when named, one of its pages. */
internal fun ComposeTestRule.openSettings(entry: String? = null) {
    onNodeWithText("设置").performClick()
    entry?.let { clickText(it) }
}

/** Clicks the text itself, not the middle of the card or row that holds it; dialogs do not scroll. */
internal fun ComposeTestRule.clickText(text: String, index: Int = 0) {
    waitForText(text)
    val node = onAllNodesWithText(text, useUnmergedTree = true)[index]
    runCatching { node.performScrollTo() }
    node.performClick()
}

internal fun ComposeTestRule.typeInto(label: String, text: String) {
    onNodeWithText(label).performScrollTo().performTextReplacement(text)
}

/**
 * Answers the document picker the last click opened, as the system would, with a document that
 * reads from or writes to the file.
 */
internal fun AndroidComposeTestRule<*, MainActivity>.pickFile(file: File, write: Boolean = false) {
    waitForIdle()
    ShadowToast.reset()
    val uri = Uri.parse("content://documents/${file.name}")
    val resolver = shadowOf(container.context.contentResolver)
    if (write) resolver.registerOutputStream(uri, file.outputStream()) else resolver.registerInputStream(uri, file.inputStream())
    val shadow = shadowOf(activity)
    val started = generateSequence { shadow.nextStartedActivityForResult }.last()
    shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
}
