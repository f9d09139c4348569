/*
 * Composable content for an automatic theme suggestion: a message from a string resource, then a
 * checkbox row for opting out of future suggestions, backed by a caller-owned boolean state.
 */
package com.dradedex.app

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class WorkspaceAppAutoThemeContent(
    private val context: Context,
    private val messageRes: Int,
    private val disableAutoThemeSuggestion: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // messageRes must be a valid string resource id, or getString throws
            // Resources.NotFoundException.
            Text(context.getString(messageRes))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // Keyed on the state object, so the same lambda is reused across recompositions
                // and is rebuilt only when a different state is passed in.
                val onCheckedChange = remember(disableAutoThemeSuggestion) {
                    { checked: Boolean -> disableAutoThemeSuggestion.value = checked }
                }
                Checkbox(checked = disableAutoThemeSuggestion.value, onCheckedChange = onCheckedChange)
                // The row aligns its children to the top, so this padding moves the label down to
                // sit level with the checkbox.
                Text(
                    text = context.getString(R.string.auto_theme_disable_future),
                    modifier = Modifier.padding(top = 12.dp)
                )
            }
        }
    }
}
