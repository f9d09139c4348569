/*
 * Keeps the chat view model's conversation list in UI state and keeps a valid conversation
 * selected. Each emission stores the list. Then, if nothing is selected or the selected id has
 * vanished, it falls back to the first conversation without a character, and creates a normal one
 * if none exists.
 */
package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.ConversationEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class ConversationCollector(private val viewModel: ChatViewModel) : FlowCollector<List<ConversationEntity>> {
  override suspend fun emit(conversations: List<ConversationEntity>) {
      viewModel._uiState.update { prev ->
          prev.copy(conversations = conversations)
      }
      
      val currentConversationId = viewModel.selectedConversationId.value

      // With no selection and an empty list, nothing is chosen or created.
      if (currentConversationId == null && conversations.isNotEmpty()) {
          // Character conversations are skipped, e.g. [A(character 1), B(no character)] selects B.
          val firstConversation = conversations.firstOrNull { it.characterId == null }
          if (firstConversation != null) {
              viewModel.selectConversation(firstConversation.id)
          } else {
              val defaultConversation = viewModel.conversationRepository.createNormalConversation()
              // Creating it suspends: a conversation opened meanwhile keeps its selection.
              if (viewModel.selectedConversationId.value == null) viewModel.selectConversation(defaultConversation.id)
          }
      } else if (currentConversationId != null) {
          // Check if the current conversation is still valid / exists in the list
          val exists = conversations.any { it.id == currentConversationId }
          if (!exists) {
              val firstConversation = conversations.firstOrNull { it.characterId == null }
              if (firstConversation != null) {
                  viewModel.selectConversation(firstConversation.id)
              } else {
                  val defaultConversation = viewModel.conversationRepository.createNormalConversation()
                  // The new id replaces the stale selection without a second check.
                  viewModel.selectConversation(defaultConversation.id)
              }
          }
      }
  }

}
