/*
 * Renders one saved background as a card with a cropped preview, its name, marker chips and a row
 * of action buttons. Callers build an instance with the item, the three currently applied
 * background paths and the callbacks, then call it like a composable function. Each chip appears
 * when this item's file path equals one of those current paths. Each button's click handler is an
 * action object built from the view model and the item. One extra button appears only when a chat
 * character id is supplied.
 */
package com.dradedex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AssistChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dradedex.app.manager.BackgroundTarget
import com.dradedex.app.manager.SavedBackgroundInfo
import com.dradedex.app.viewmodel.ChatViewModel

/**
 * Holds only constructor values and no mutable state, so what the card shows depends on the values
 * passed in for each call.
 */
@OptIn(ExperimentalLayoutApi::class)
internal class BackgroundLibraryItemContent(
    private val info: SavedBackgroundInfo,
    private val currentGlobalPath: String?,
    private val currentMainPath: String?,
    private val currentCharacterPath: String?,
    private val selectedCharacterForChatId: String?,
    private val onRename: (SavedBackgroundInfo) -> Unit,
    private val chatViewModel: ChatViewModel,
    private val resolveBackgroundTarget: () -> BackgroundTarget?,
    private val onDismiss: () -> Unit
) {
    /**
     * Marked as a composable operator, so a call such as item() emits the card inside the caller's
     * composition.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Crop scaling fills the fixed 110 dp square and trims any overflow, so previews of
            // different aspect ratios share one tile size.
            AsyncImage(
                model = info.previewUri,
                contentDescription = info.name,
                modifier = Modifier.size(110.dp),
                contentScale = ContentScale.Crop
            )
            Text(
                info.name,
                maxLines = 1
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Each chip has an empty click handler and only marks state. An item can carry
                // several chips when the same file is applied in more than one place.
                if (info.filePath == currentGlobalPath) {
                    AssistChip(
                        onClick = {},
                        label = { Text("\u5168\u5c40") }
                    )
                }
                if (info.filePath == currentMainPath) {
                    AssistChip(
                        onClick = {},
                        label = { Text("\u4e3b\u754c\u9762") }
                    )
                }
                // The explicit null check keeps an absent character path from ever producing this
                // chip.
                if (currentCharacterPath != null && info.filePath == currentCharacterPath) {
                    AssistChip(
                        onClick = {},
                        label = { Text("\u89d2\u8272") }
                    )
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // These handler objects are built anew on every recomposition. The rename action
                // below is cached with remember.
                TextButton(
                    onClick = ResolveAndApplyBackground(chatViewModel, info, resolveBackgroundTarget, onDismiss),
                    content = { Text("\u5e94\u7528\u7ed9\u2026") }
                )
                TextButton(
                    onClick = ApplyBackground(chatViewModel, info),
                    content = { Text("\u5e94\u7528") }
                )
                TextButton(
                    onClick = DeleteBackground(chatViewModel, info),
                    content = {
                        Text(
                            text = "\u5220\u9664",
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                )
                // The button is shown only when there is a character id to pass into the assign
                // action.
                if (selectedCharacterForChatId != null) {
                    TextButton(
                        onClick = AssignToCharacter(chatViewModel, info, selectedCharacterForChatId)
                    ) {
                        Text("\u89d2\u8272\u4e13\u7528")
                    }
                }
                // The cached action is rebuilt only when the rename callback or the item changes.
                val onRenameAction = remember(onRename, info) { RenameBackgroundAction(onRename, info) }
                TextButton(
                    onClick = onRenameAction,
                    content = { Text("\u91cd\u547d\u540d") }
                )
                // Like the other buttons, it hands the view model and the item to its action
                // object.
                TextButton(
                    onClick = ShareBackground(chatViewModel, info),
                    content = { Text("\u5934\u50cf\u5206\u4eab") }
                )
            }
        }
    }
}
