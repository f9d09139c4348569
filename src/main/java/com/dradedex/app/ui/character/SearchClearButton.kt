/*
 * Shows a small clear icon while the shared query state holds text; tapping it writes an empty
 * string into that same state, which removes the button on the next recomposition.
 */
package com.dradedex.app.ui.character

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradedex.app.ui.theme.HanaColors
import com.dradedex.app.ui.theme.HanaIcons

@Composable
internal fun SearchClearButton(searchQuery: MutableState<String>) {
    // Reading the value here makes the button appear on the first typed character and vanish once
    // the query is empty.
    if (searchQuery.value.isNotEmpty()) {
        IconButton(
            onClick = remember { { searchQuery.value = "" } },
            modifier = Modifier.size(20.dp),
            content = {
                Icon(
                    HanaIcons.Close,
                    null,
                    modifier = Modifier.size(16.dp),
                    tint = HanaColors.TextHint,
                )
            },
        )
    }
}
