/*
 * Holds the image tab in a single state flow and turns its parameters into image generations kept
 * as a history. The setters each change one field; generate checks the prompt and config, fixes
 * the seed and calls the container's imageClient with a snapshot of that state. A successful
 * result is put at the front of the history. A failure clears isGenerating and goes through fail
 * to both the message field and the events flow. The history is written as JSON to a file in
 * filesDir after every change and read back when the view model is created. Deleting items also
 * deletes their image files.
 */
package com.dradedex.app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradedex.app.core.AppContainer
import com.dradedex.app.ui.chat.AttachmentKind
import com.dradedex.app.ui.chat.ChatAttachment
import java.io.File
import java.util.UUID
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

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

/**
 * The image tab. selectedApi is "sdapi" (txt2img, or img2img with reference images) or "comfyui";
 * gallerySources are the reference images (picked, or a generated image to continue from) that
 * the next generation is sent with. message is the last error, shown on the screen.
 */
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
    val message: String = "",
) {
    /** The gallery sources as the chips of the prompt composer; the id is the source itself. */
    val referenceImages: List<ChatAttachment>
        get() = gallerySources.map { ChatAttachment(it, AttachmentKind.IMAGE, it, it.substringAfterLast('/'), "image/*") }

    /**
     * Empty without reference images; otherwise it states how many there are, for example 3
     * sources give a label with the number 3.
     */
    val draftSourceLabel: String
        get() = if (gallerySources.isEmpty()) "" else "基于 ${gallerySources.size} 张参考图继续创作"
}

/** Where and how to send an image request. */
data class ImageApiConfig(val baseUrl: String, val apiKey: String, val modelName: String)

/**
 * The container supplies the context for the history file and the imageClient that performs
 * generations.
 */
class ImageGenerationViewModel(internal val container: AppContainer) : ViewModel() {
    internal val _uiState = MutableStateFlow(ImageGenerationUiState())
    val uiState: StateFlow<ImageGenerationUiState> = _uiState.asStateFlow()

    /**
     * fail uses tryEmit, which never suspends. The buffer lets up to 8 messages wait for a slow
     * collector; past that, tryEmit returns false and the message is kept only in state.message.
     */
    internal val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events.asSharedFlow()

    /** The history is kept in this file, so that it survives a restart. */
    private val historyFile = File(container.context.filesDir, "image_history.json")

    init {
        viewModelScope.launch {
            // A missing file gives an empty history; reading and parsing run on the IO dispatcher.
            val history = withContext(Dispatchers.IO) { if (historyFile.exists()) readHistory(historyFile.readText()) else emptyList() }
            // Loaded items go after whatever is already in state, so a generation that finishes
            // before the load stays in front.
            _uiState.update { it.copy(history = it.history + history) }
        }
    }

    fun updateSelectedApi(api: String) = _uiState.update { it.copy(selectedApi = api) }
    fun updatePrompt(value: String) = _uiState.update { it.copy(prompt = value) }
    fun updateNegativePrompt(value: String) = _uiState.update { it.copy(negativePrompt = value) }
    fun updateWidth(value: Int) = _uiState.update { it.copy(width = value) }
    fun updateHeight(value: Int) = _uiState.update { it.copy(height = value) }
    fun updateSamplingSteps(value: Int) = _uiState.update { it.copy(samplingSteps = value) }
    fun updateCfgScale(value: Float) = _uiState.update { it.copy(cfgScale = value) }
    fun updateSamplerName(value: String) = _uiState.update { it.copy(samplerName = value) }
    fun updateNSamples(value: Int) = _uiState.update { it.copy(nSamples = value) }
    fun updateBatchSize(value: Int) = _uiState.update { it.copy(batchSize = value) }
    fun updateRandomizeSeed(value: Boolean) = _uiState.update { it.copy(randomizeSeed = value) }
    fun updateSelectedComfyWorkflowFileName(value: String) = _uiState.update { it.copy(selectedComfyWorkflowFileName = value) }
    /**
     * A source already in the list is ignored, so each source appears only once.
     */
    fun addGallerySource(value: String) = _uiState.update { if (value in it.gallerySources) it else it.copy(gallerySources = it.gallerySources + value) }
    /**
     * List minus an element removes its first occurrence, which is the only one, since
     * addGallerySource keeps entries unique.
     */
    fun removeGallerySource(value: String) = _uiState.update { it.copy(gallerySources = it.gallerySources - value) }

    /**
     * Sends the prompt with the screen's parameters to the configured API. With random seed off the
     * seed of the last generation is kept, so the same parameters give the same images.
     */
    fun generate(prompt: String, config: ImageApiConfig?) {
        // The request is built from this snapshot, so edits made while the generation runs do not
        // change it.
        val state = _uiState.value
        when {
            // A call made while a generation is running is ignored without any message.
            state.isGenerating -> return
            prompt.isBlank() -> return fail("请输入提示词")
            config == null -> return fail("请先在设置中选择生图接口和模型")
        }
        // The seed is drawn from 0 until 2^32, exclusive. The stored seed is reused only when
        // randomization is off and the seed is not negative; the default of -1 means the first
        // generation is random even with randomizeSeed off.
        val seed = if (state.randomizeSeed || state.seed < 0) Random.nextLong(1L shl 32) else state.seed
        // Stores the chosen seed, so a later run with randomizeSeed off repeats it, and clears the
        // last error.
        _uiState.update { it.copy(isGenerating = true, seed = seed, message = "") }
        viewModelScope.launch {
            try {
                // The when above has already returned for a null config.
                val paths = container.imageClient.generate(config!!, state, prompt, seed)
                // The item takes the negative prompt and size from the snapshot, not from the
                // current state.
                val item = ImageConversationItem(
                    UUID.randomUUID().toString(), prompt, state.negativePrompt, paths,
                    state.width, state.height, seed, System.currentTimeMillis(),
                )
                // Newest first.
                _uiState.update { it.copy(isGenerating = false, history = listOf(item) + it.history) }
                // Runs after the update, so the file holds the new item.
                saveHistory()
            } catch (e: Exception) {
                // Any exception ends generating; the message is e.message, or e.toString() when
                // that is null.
                _uiState.update { it.copy(isGenerating = false) }
                fail(e.message ?: e.toString())
            }
        }
    }

    /** Removes the item and its image files. */
    fun deleteHistoryItem(id: String) {
        // An unknown id does nothing.
        val item = _uiState.value.history.firstOrNull { it.id == id } ?: return
        // Removed from state first, so the screen updates before any files are deleted.
        _uiState.update { it.copy(history = it.history - item) }
        viewModelScope.launch {
            // The result of delete is ignored, so files that are already missing are skipped
            // silently.
            withContext(Dispatchers.IO) { item.imagePaths.forEach { File(it).delete() } }
            saveHistory()
        }
    }

    fun clearHistory() {
        // Taken before the list is cleared, so the image files of the removed items can still be
        // deleted.
        val items = _uiState.value.history
        _uiState.update { it.copy(history = emptyList()) }
        viewModelScope.launch {
            withContext(Dispatchers.IO) { items.flatMap { it.imagePaths }.forEach { File(it).delete() } }
            saveHistory()
        }
    }

    /**
     * The error is kept in state for the screen field and also sent once as an event.
     */
    private fun fail(message: String) {
        _uiState.update { it.copy(message = message) }
        _events.tryEmit(message)
    }

    private suspend fun saveHistory() {
        // Serializes the history as it is at the time of the call, with the same keys that
        // readHistory expects.
        val array = JSONArray(_uiState.value.history.map {
            JSONObject().put("id", it.id).put("prompt", it.prompt).put("negativePrompt", it.negativePrompt)
                .put("imagePaths", JSONArray(it.imagePaths)).put("width", it.width).put("height", it.height)
                .put("seed", it.seed).put("createdAt", it.createdAt)
        })
        // writeText replaces the whole file each time.
        withContext(Dispatchers.IO) { historyFile.writeText(array.toString()) }
    }

    private fun readHistory(raw: String): List<ImageConversationItem> {
        // Reverses saveHistory. getString, getInt and getLong throw on a missing key, so a
        // malformed file makes the load fail.
        val array = JSONArray(raw)
        return (0 until array.length()).map { i ->
            val o = array.getJSONObject(i)
            val paths = o.getJSONArray("imagePaths")
            ImageConversationItem(
                o.getString("id"), o.getString("prompt"), o.getString("negativePrompt"),
                (0 until paths.length()).map { paths.getString(it) },
                o.getInt("width"), o.getInt("height"), o.getLong("seed"), o.getLong("createdAt"),
            )
        }
    }
}
