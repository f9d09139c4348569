/*
 * Turns a conversation id into the message stream sent to a given collector: the repository's
 * messages for that conversation, or one empty list when the id is null.
 */
package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.ChatMessageEntity
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class MessagesFlatMapLatest(private val viewModel: ChatViewModel) {
  suspend operator fun invoke(flowCollector: FlowCollector<List<ChatMessageEntity>>, conversationId: String?) {
      val messagesFlow = if (conversationId != null) {
          viewModel.messageRepository.observeMessages(conversationId)
      } else {
          flowOf(emptyList<ChatMessageEntity>())
      }
      // emitAll suspends for as long as the chosen flow keeps emitting.
      flowCollector.emitAll(messagesFlow)
  }

}
