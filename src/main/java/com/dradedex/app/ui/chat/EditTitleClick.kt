/*
 * Starts title editing by seeding the edit field with the conversation's current title and then
 * setting the editing flag to true.
 */
package com.dradedex.app.ui.chat

import androidx.compose.runtime.MutableState
import com.dradedex.app.data.db.entity.ConversationEntity

internal class EditTitleClick(
    private val currentConversation: ConversationEntity,
    private val editingTitleValue: MutableState<String>,
    private val isEditingTitle: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingTitleValue.value = currentConversation.title
        isEditingTitle.value = true
    }
}
