/*
 * Draws the top of a character chat screen: a header row with a back button, the character's
 * avatar and name, a storyline button and an overflow menu, then a wrapping strip of chips for
 * presets, web search, settings and backgrounds. The composable keeps no state of its own. The
 * caller owns three MutableState<Boolean> flags, and this code only sets them to show the
 * storyline sheet, the settings sheet or the menu. Every other action is passed up through
 * callbacks. Each menu item closes the menu before it calls its callback, so the menu is gone even
 * when the action does nothing.
 */
package com.dradedex.app.ui.character

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Wallpaper
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dradedex.app.R
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.viewmodel.ChatUiState

/**
 * The messages list is only read when the regenerate item is tapped. The conversationId is only
 * passed to onDeleteLastRound.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
internal fun CharacterChatScreenBody(
    uiState: ChatUiState,
    liveCharacter: CharacterCardEntity,
    messages: List<ChatMessageEntity>,
    conversationId: String,
    creativePresetModeLabel: String,
    showStorylineSheet: MutableState<Boolean>,
    showSettingsSheet: MutableState<Boolean>,
    moreMenuExpanded: MutableState<Boolean>,
    onBack: () -> Unit,
    onToggleWebSearch: () -> Unit,
    onOpenBackgroundLibrary: () -> Unit,
    onPickBackground: () -> Unit,
    onDeleteLastRound: (String) -> Unit,
    onRetryLastUserMessage: () -> Unit,
    onRegenerateMessage: (ChatMessageEntity) -> Unit,
) {
    // The outer column puts 8dp between the header row and the chip row.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "返回")
            }
            Spacer(Modifier.width(4.dp))
            // The box has a fixed 42dp size and is clipped to a circle, so a loaded avatar image
            // is cropped to the same circle as the fallback.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // A URL that is empty or only whitespace counts as missing and shows the letter
                // avatar instead.
                if (liveCharacter.avatarUrl.isNotBlank()) {
                    CharacterAvatar(liveCharacter.avatarUrl, Modifier.size(42.dp))
                } else {
                    Surface(
                        modifier = Modifier.size(42.dp),
                        shape = CircleShape,
                        color = MaterialTheme.colorScheme.primaryContainer,
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                text = liveCharacter.avatarGlyph.ifBlank {
                                    liveCharacter.name.take(1)
                                },
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.width(10.dp))
            // With weight(1f), the name column takes all leftover width, which pushes the menu
            // button to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(liveCharacter.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(R.string.character_chat_subtitle),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
                Spacer(Modifier.height(6.dp))
                // The storyline button only sets the caller's flag. Whatever the sheet shows is
                // drawn elsewhere.
                Button(
                    onClick = { showStorylineSheet.value = true },
                    shape = RoundedCornerShape(999.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primaryContainer,
                        contentColor = MaterialTheme.colorScheme.primary,
                    ),
                    contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
                ) {
                    Icon(Icons.AutoMirrored.Default.MenuBook, null, Modifier.size(16.dp))
                    Spacer(Modifier.size(6.dp))
                    Text("剧情回顾", fontWeight = FontWeight.SemiBold)
                }
            }
            // Wrapping the button and menu in one Box anchors the dropdown to the menu button.
            Box(contentAlignment = Alignment.TopStart) {
                IconButton(onClick = { moreMenuExpanded.value = true }) {
                    Icon(Icons.Default.Menu, contentDescription = "更多")
                }
                // The expanded value is read from the caller's state, so either side can close the
                // menu. Tapping outside or pressing back resets it through onDismissRequest.
                DropdownMenu(
                    expanded = moreMenuExpanded.value,
                    onDismissRequest = { moreMenuExpanded.value = false },
                ) {
                    // The item closes the menu, then passes the current conversationId. Which
                    // messages make up the round is decided by the callback.
                    DropdownMenuItem(
                        text = { Text("删除本轮对话") },
                        onClick = {
                            moreMenuExpanded.value = false
                            onDeleteLastRound(conversationId)
                        },
                        leadingIcon = { Icon(Icons.Default.Delete, null) },
                    )
                    // The list is searched from the end for the last message whose role is
                    // "assistant" and whose completionStatus is "finished". For roles [user,
                    // assistant finished, user, assistant with another status], the second message
                    // is chosen. If no message matches, nothing is regenerated.
                    DropdownMenuItem(
                        text = { Text("重新生成上一条回复") },
                        onClick = {
                            moreMenuExpanded.value = false
                            messages.lastOrNull { it.role == "assistant" && it.completionStatus == "finished" }
                                ?.let(onRegenerateMessage)
                        },
                        leadingIcon = { Icon(Icons.Default.History, null) },
                    )
                    // This callback takes no argument, so the receiver decides which user message
                    // to retry.
                    DropdownMenuItem(
                        text = { Text("重试上一轮用户消息") },
                        onClick = {
                            moreMenuExpanded.value = false
                            onRetryLastUserMessage()
                        },
                        leadingIcon = { Icon(Icons.Default.CleaningServices, null) },
                    )
                }
            }
        }
        // FlowRow wraps the chips onto new lines when the width runs out, with 8dp gaps in both
        // directions.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The preset chip shows the caller's label and opens the same settings sheet as the
            // settings chip below it.
            AssistChip(
                onClick = { showSettingsSheet.value = true },
                label = { Text(creativePresetModeLabel) },
                leadingIcon = { Icon(Icons.Default.Tune, null, Modifier.size(18.dp)) },
            )
            // Tapping only calls onToggleWebSearch. The ON/OFF label changes once the caller
            // supplies a uiState with a new webSearchEnabled value.
            AssistChip(
                onClick = onToggleWebSearch,
                label = { Text(if (uiState.webSearchEnabled) "联网 ON" else "联网 OFF") },
            )
            AssistChip(
                onClick = { showSettingsSheet.value = true },
                label = { Text("设置 ✓") },
            )
            // Picking from the background library and picking a fresh background are separate
            // callbacks. Both are handled entirely by the caller.
            AssistChip(
                onClick = onOpenBackgroundLibrary,
                label = { Text("从背景库选择") },
                leadingIcon = { Icon(Icons.Default.Wallpaper, null, Modifier.size(18.dp)) },
            )
            AssistChip(
                onClick = onPickBackground,
                label = { Text("选择背景") },
                leadingIcon = { Icon(Icons.Default.Image, null, Modifier.size(18.dp)) },
            )
        }
    }
}
