/*
 * Composable settings row whose switch reads and writes a caller-owned boolean state for the
 * inner-thought entry. The subtitle is picked from that same value, so toggling changes the text
 * on recomposition.
 */
package com.dradedex.app.ui.character

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun InnerThoughtEntryContent(
    showInnerThoughtEntry: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1f gives the text column all the width the switch leaves, which keeps the switch
        // at the row's end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("内心想法入口", color = MaterialTheme.colorScheme.onSurface)
            // Reading the state here subscribes the row, so the subtitle follows any change to the
            // value.
            Text(
                if (showInnerThoughtEntry.value)
                    "开启后，有内心内容的回复会显示查看入口"
                else
                    "关闭后，不显示内心想法入口",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The handler is remembered per state object, so the same lambda is reused until a
        // different MutableState is passed.
        Switch(
            checked = showInnerThoughtEntry.value,
            onCheckedChange = remember(showInnerThoughtEntry) { { checked: Boolean -> showInnerThoughtEntry.value = checked } },
        )
    }
}
