/*
 * Runs a cleanup chosen by flags: deleting every conversation skips the other flags; otherwise
 * messages, model cache and background are each cleared when their flag is set.
 */
package com.dradedex.app.viewmodel

import kotlinx.coroutines.flow.update

/**
 * 执行选择性清理任务：删除全部会话，或按需清空会话消息、模型缓存、背景缓存。
 */
internal suspend fun ChatViewModel.performSelectiveCleanup(
    clearAllConversations: Boolean,
    clearMessages: Boolean,
    clearModelCache: Boolean,
    clearBackground: Boolean
) {
    if (clearAllConversations) {
        conversationRepository.deleteAll()
        // Selection is cleared in both the holder and the UI state so neither refers to a deleted
        // conversation.
        selectedConversationId.value = null
        _uiState.update {
            it.copy(
                selectedConversationId = null,
                messages = emptyList()
            )
        }
    } else {
        if (clearMessages) {
            clearAllMessagesOnly()
        }
        if (clearModelCache) {
            clearModelCache()
        }
        if (clearBackground) {
            clearBackgroundCache()
        }
    }
}
