package com.dradedex.app

import android.content.Context
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.ModelInfo
import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.viewmodel.ChatViewModel

// The forms of the view models' members that the workspace's callers use.

fun ChatViewModel.addModel(name: String, apiKey: String, baseUrl: String) {
    TODO("workspace")
}

fun ChatViewModel.clearAllConversations() {
    TODO("workspace")
}

fun ChatViewModel.editMessageToInput(message: ChatMessageEntity) {
    TODO("workspace")
}

fun ChatViewModel.editUserMessage(message: ChatMessageEntity, newContent: String) {
    TODO("workspace")
}

fun ChatViewModel.regenerateAssistantMessage(message: ChatMessageEntity) {
    TODO("workspace")
}

fun ChatViewModel.exportCharacterConversation(context: Context, characterId: String, onResult: (Boolean, String) -> Unit) {
    TODO("workspace")
}

fun ChatViewModel.exportConversation(context: Context, conversationId: String, asMarkdown: Boolean, onResult: (Boolean, String) -> Unit) {
    TODO("workspace")
}

fun ChatViewModel.switchDefaultModel(model: ModelInfo) {
    TODO("workspace")
}

fun ChatViewModel.switchModel(model: SavedModelEntity) {
    TODO("workspace")
}

fun ChatViewModel.switchProviderAndModel(model: SavedModelEntity, modelName: String) {
    TODO("workspace")
}

fun ChatViewModel.toggleModelFavorite(name: String) {
    TODO("workspace")
}

fun ChatViewModel.updateSavedProvider(model: SavedModelEntity) {
    TODO("workspace")
}
