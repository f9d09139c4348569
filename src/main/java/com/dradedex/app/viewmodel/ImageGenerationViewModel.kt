package com.dradedex.app.viewmodel

import androidx.lifecycle.ViewModel
import com.dradedex.app.core.AppContainer
import com.dradedex.app.ui.chat.ChatAttachment
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** One generation of the history: the request and the image files it returned. */
data class ImageConversationItem(
    val id: String,
    val prompt: String,
    val negativePrompt: String,
    val imagePaths: List<String>,
    val width: Int,
    val height: Int,
    val seed: Long,
    val createdAt: Long,
)

data class ImageGenerationUiState(
    val selectedApi: String = "sdapi",
    val prompt: String = "",
    val negativePrompt: String = "",
    val width: Int = 512,
    val height: Int = 512,
    val samplingSteps: Int = 20,
    val cfgScale: Float = 7f,
    val samplerName: String = "Euler a",
    val nSamples: Int = 1,
    val batchSize: Int = 1,
    val randomizeSeed: Boolean = true,
    val seed: Long = -1L,
    val selectedComfyWorkflowFileName: String = "",
    val gallerySources: List<String> = emptyList(),
    val isGenerating: Boolean = false,
    val history: List<ImageConversationItem> = emptyList(),
    val referenceImages: List<ChatAttachment> = emptyList(),
    val draftSourceLabel: String = "",
)

/** Where and how to send an image request. */
data class ImageApiConfig(val baseUrl: String, val apiKey: String, val modelName: String)

class ImageGenerationViewModel(internal val container: AppContainer) : ViewModel() {
    internal val _uiState = MutableStateFlow(ImageGenerationUiState())
    val uiState: StateFlow<ImageGenerationUiState> = _uiState.asStateFlow()

    internal val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events.asSharedFlow()

    fun updateSelectedApi(api: String) { TODO("image") }
    fun updatePrompt(value: String) { TODO("image") }
    fun updateNegativePrompt(value: String) { TODO("image") }
    fun updateWidth(value: Int) { TODO("image") }
    fun updateHeight(value: Int) { TODO("image") }
    fun updateSamplingSteps(value: Int) { TODO("image") }
    fun updateCfgScale(value: Float) { TODO("image") }
    fun updateSamplerName(value: String) { TODO("image") }
    fun updateNSamples(value: Int) { TODO("image") }
    fun updateBatchSize(value: Int) { TODO("image") }
    fun updateRandomizeSeed(value: Boolean) { TODO("image") }
    fun updateSelectedComfyWorkflowFileName(value: String) { TODO("image") }
    fun addGallerySource(value: String) { TODO("image") }
    fun removeGallerySource(value: String) { TODO("image") }
    fun generate(prompt: String, config: ImageApiConfig?) { TODO("image") }
    fun deleteHistoryItem(id: String) { TODO("image") }
    fun clearHistory() { TODO("image") }
}
