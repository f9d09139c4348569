/*
 * Renders a single-line editable title bound to editingTitleValueState. Each keystroke flows
 * through RenameTitleChangeHandler into that state. Enter flows through RenameEnterKeyHandler,
 * which renames the current conversation and clears isEditingTitleState. Both states are owned by
 * the caller and shared with the other rename actions.
 */
package com.dradedex.app.ui.chat

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dradedex.app.data.db.entity.ConversationEntity

@Composable
internal fun RenameTitleField(
    onRenameConversation: (String, String) -> Unit,
    currentConversation: ConversationEntity?,
    editingTitleValueState: MutableState<String>,
    isEditingTitleState: MutableState<Boolean>,
) {
    // The change handler is remembered without keys, so it keeps writing to the first
    // editingTitleValueState passed in.
    BasicTextField(
        value = editingTitleValueState.value,
        onValueChange = remember { RenameTitleChangeHandler(editingTitleValueState) },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .onKeyEvent(
                remember(onRenameConversation, currentConversation) {
                    // Rebuilt when the rename callback or conversation changes, so Enter renames
                    // the conversation currently passed. The two state objects are not keys.
                    RenameEnterKeyHandler(
                        onRenameConversation,
                        currentConversation,
                        editingTitleValueState,
                        isEditingTitleState
                    )
                }
            ),
        textStyle = TextStyle(
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = MaterialTheme.typography.bodyLarge.fontSize,
            fontWeight = FontWeight.SemiBold,
        ),
        singleLine = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
    )
}
