package com.dradedex.app.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.dradedex.app.R
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ConversationEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Top bar content of the chat screen: title row with menu, optional title editor,
 * chat/image mode chips and the background actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatScreenWithDrawerContent(
    imageModeEnabled: Boolean,
    groupParticipants: List<CharacterCardEntity>,
    currentConversation: ConversationEntity?,
    scope: CoroutineScope,
    drawerState: DrawerState,
    isEditingTitleState: MutableState<Boolean>,
    editingTitleValueState: MutableState<String>,
    topBarMenuExpandedState: MutableState<Boolean>,
    onTogglePersona: () -> Unit,
    onClearBackground: () -> Unit,
    personaEnabled: Boolean,
    onRenameConversation: (String, String) -> Unit,
    onToggleImageMode: () -> Unit,
    onOpenBackgroundLibrary: () -> Unit,
    onPickBackground: () -> Unit,
) {
    val topContentModifier =
        Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 10.dp,
                vertical = 4.dp,
            )
    Column(
        modifier = topContentModifier,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // drawerState.open() is a suspend call and onClick is not, so the open animation runs
            // in the scope passed in from the caller.
            IconButton(
                onClick = {
                    scope.launch {
                        drawerState.open()
                    }
                },
            ) {
                Icon(Icons.Default.Menu, contentDescription = null)
            }
            // weight(1f) gives the title column all width the buttons leave free, which keeps the
            // edit and menu buttons at the row's end.
            val titleColumnModifier =
                Modifier
                    .weight(1f)
                    .padding(start = 2.dp)
            Column(
                modifier = titleColumnModifier,
            ) {
                val title =
                    if (imageModeEnabled) {
                        stringResource(R.string.chat_title_image)
                    } else {
                        stringResource(R.string.chat_title_main)
                    }
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                val subtitle =
                    if (imageModeEnabled) {
                        stringResource(R.string.chat_subtitle_image)
                    } else {
                        // With no conversation yet, the subtitle falls back to the "new chat"
                        // string instead of a title.
                        currentConversation?.title ?: stringResource(R.string.chat_subtitle_new)
                    }
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The edit button only shows in chat mode, with a conversation, and while no edit is
            // open. Because currentConversation is a parameter, the null check here also lets
            // onStartEdit read its title without a null check.
            if (!imageModeEnabled && currentConversation != null && !isEditingTitleState.value) {
                // Seeds the draft with the stored title each time editing starts, so a draft left
                // over from an earlier cancel is never shown.
                val onStartEdit: () -> Unit = {
                    editingTitleValueState.value = currentConversation.title
                    isEditingTitleState.value = true
                }
                val editButtonModifier = Modifier.size(36.dp)
                IconButton(
                    onClick = onStartEdit,
                    modifier = editButtonModifier,
                ) {
                    Icon(Icons.Default.Edit, contentDescription = null)
                }
            }
            Box {
                val actionMenuButtonModifier = Modifier.size(36.dp)
                IconButton(
                    onClick = { topBarMenuExpandedState.value = true },
                    modifier = actionMenuButtonModifier,
                ) {
                    Icon(Icons.Default.MoreVert, contentDescription = null)
                }
                DropdownMenu(
                    expanded = topBarMenuExpandedState.value,
                    onDismissRequest = { topBarMenuExpandedState.value = false },
                ) {
                    // The check mark appears only while the persona is on. Passing null for
                    // trailingIcon leaves that slot empty.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chat_menu_persona)) },
                        onClick = {
                            topBarMenuExpandedState.value = false
                            onTogglePersona()
                        },
                        leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                        trailingIcon =
                            if (personaEnabled) {
                                { Icon(Icons.Default.Check, contentDescription = null) }
                            } else {
                                null
                            },
                    )
                    // Clearing the background is offered only in chat mode, the same mode that
                    // shows the background chips.
                    if (!imageModeEnabled) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_menu_clear_background)) },
                            onClick = {
                                topBarMenuExpandedState.value = false
                                onClearBackground()
                            },
                            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                        )
                    }
                }
            }
        }
        // The participant strip is hidden in image mode and for chats with no group participants.
        if (!imageModeEnabled && groupParticipants.isNotEmpty()) {
            GroupParticipantStrip(groupParticipants)
        }
        // The editor follows the editing flag alone. If the mode or conversation changes while it
        // is open, it stays visible, and confirming then only closes it.
        if (isEditingTitleState.value) {
            val rowModifier6 =
                Modifier
                    .padding(top = 6.dp)
            Row(
                modifier = rowModifier6,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Trims before saving, so "  Trip  " is stored as "Trip". A whitespace-only title
                // or a missing conversation skips the rename, but the editor still closes in every
                // case.
                val onConfirmTitle: () -> Unit = {
                    val newTitle = editingTitleValueState.value.trim()
                    if (currentConversation != null && newTitle.isNotEmpty()) {
                        onRenameConversation(currentConversation.id, newTitle)
                    }
                    isEditingTitleState.value = false
                }
                // Cancel keeps the draft text in editingTitleValueState. The next onStartEdit
                // overwrites it.
                val onCancelEditTitle: () -> Unit = {
                    isEditingTitleState.value = false
                }
                val editorSurfaceModifier =
                    Modifier
                        .weight(1f)
                Surface(
                    modifier = editorSurfaceModifier,
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                ) {
                    // singleLine keeps the title on one line, and the Done action below submits it
                    // through the same path as the check button.
                    BasicTextField(
                        value = editingTitleValueState.value,
                        onValueChange = { value ->
                            editingTitleValueState.value = value
                        },
                        textStyle =
                            MaterialTheme.typography.labelLarge.copy(
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface,
                            ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { onConfirmTitle() }),
                        singleLine = true,
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    )
                }
                IconButton(
                    onClick = onConfirmTitle,
                ) {
                    Icon(Icons.Default.Check, contentDescription = null)
                }
                IconButton(
                    onClick = onCancelEditTitle,
                ) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        }
        val contentRowModifier =
            Modifier
                .padding(top = 2.dp)
        Row(
            modifier = contentRowModifier,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each chip only toggles when it switches to the other mode.
            FilterChip(
                selected = !imageModeEnabled,
                onClick = {
                    if (imageModeEnabled) {
                        onToggleImageMode()
                    }
                },
                label = { Text(stringResource(R.string.chat_mode_chat)) },
                leadingIcon =
                    if (!imageModeEnabled) {
                        { Icon(Icons.Default.Check, contentDescription = null) }
                    } else {
                        null
                    },
            )
            FilterChip(
                selected = imageModeEnabled,
                onClick = {
                    if (!imageModeEnabled) {
                        onToggleImageMode()
                    }
                },
                label = { Text(stringResource(R.string.chat_mode_image)) },
                leadingIcon =
                    if (imageModeEnabled) {
                        { Icon(Icons.Default.Check, contentDescription = null) }
                    } else {
                        null
                    },
            )
            // The weighted spacer pushes both background chips to the row's end. In image mode
            // none of the three are added, so the mode chips stay left.
            if (!imageModeEnabled) {
                val spacerModifier =
                    Modifier
                        .weight(1f)
                Spacer(
                    modifier = spacerModifier,
                )
                AssistChip(
                    onClick = onOpenBackgroundLibrary,
                    label = { Text(stringResource(R.string.chat_background_library)) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                )
                AssistChip(
                    onClick = onPickBackground,
                    label = { Text(stringResource(R.string.chat_pick_background)) },
                    leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
                )
            }
        }
        val dividerModifier =
            Modifier
                .padding(top = 4.dp)
        HorizontalDivider(
            modifier = dividerModifier,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f),
        )
    }
}
