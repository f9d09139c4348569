/*
 * Checks the appearance settings through MainActivity. Theme mode labels must set
 * AppCompatDelegate's default night mode, and the language choice must be stored and shown in
 * English. The time-based theme suggestion dialog must appear once per day or night period. Tests
 * set a starting state with edit, then work the screen through openSettings, clickText and the
 * waiting helpers.
 */
package com.dradedex.app.settings

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.dradedex.app.MainActivity
import com.dradedex.app.data.settings.applyAutoThemeSuggestionEnabled
import com.dradedex.app.data.settings.themeModeEdit
import com.dradedex.app.ui.theme.ThemeMode
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppearanceTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun themeModeApplies() {
        // Turns the time-based suggestion off so its dialog does not show up while the modes
        // change.
        edit { applyAutoThemeSuggestionEnabled(it, false) }
        compose.openSettings("外观")
        listOf(
            "深色" to AppCompatDelegate.MODE_NIGHT_YES,
            "浅色" to AppCompatDelegate.MODE_NIGHT_NO,
            "跟随系统" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM,
        ).forEach { (label, mode) ->
            compose.clickText(label)
            // Each label must lead to its matching night mode, including follow system.
            compose.waitFor { AppCompatDelegate.getDefaultNightMode() == mode }
        }
    }

    @Test
    fun switchingLanguageRestartsTheInterfaceInIt() {
        compose.openSettings("外观")
        compose.clickText("English")
        compose.waitForText("Settings")
        // The choice is stored as app_language en in the hana_prefs shared preferences.
        val prefs = container.context.getSharedPreferences("hana_prefs", Context.MODE_PRIVATE)
        assertEquals("en", prefs.getString("app_language", null))
    }

    @Test
    fun autoThemeDialogComesOncePerPeriodAndSwitchesTheTheme() {
        // The stored mode is the one the hour's suggestion is not, so a suggestion is due.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Night runs from hour 22 up to hour 6. At hour 23, for example, the stored mode is LIGHT
        // and the dialog offers dark.
        val night = hour >= 22 || hour < 6
        val (current, suggested) = if (night) ThemeMode.LIGHT to ThemeMode.DARK else ThemeMode.DARK to ThemeMode.LIGHT
        val confirm = if (night) "切换到深色" else "切换到浅色"
        edit(themeModeEdit(current))
        // The open dialog is kept when the activity is recreated, as on rotation.
        compose.waitForText(confirm)
        compose.activityRule.scenario.recreate()
        compose.clickText(confirm)
        // Confirming stores the suggested mode and a tag that starts with night- or day- for the
        // current period.
        compose.waitFor { settings().themeMode == suggested }
        assertTrue(settings().lastAutoThemeSuggestionTag.startsWith(if (night) "night-" else "day-"))

        // Back to the other mode within the same period: the dialog stays away. The mode change
        // recreates the activity; the checks go to the new one.
        val before = compose.activity
        edit(themeModeEdit(current))
        // Expects the night mode of the restored mode, and also a new activity instance, so the
        // check runs after the recreation.
        val applied = if (current == ThemeMode.DARK) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
        compose.waitFor { AppCompatDelegate.getDefaultNightMode() == applied && compose.activity !== before }
        compose.waitForIdle()
        // No confirm button appears after idle, because a suggestion was already accepted in this
        // period.
        assertTrue(compose.onAllNodesWithText(confirm).fetchSemanticsNodes().isEmpty())

        compose.openSettings("外观")
        // Tapping this option turns the suggestion setting off.
        compose.clickText("按时间提示切换深浅色")
        compose.waitFor { !settings().autoThemeSuggestionEnabled }
    }
}
