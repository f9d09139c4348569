package com.dradedex.app.viewmodel

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.dradedex.app.manager.BackgroundTarget
import com.dradedex.app.manager.SavedBackgroundInfo
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The saved backgrounds and the file each target uses (keyed by BackgroundTarget.name). */
data class BackgroundUiState(
    val library: List<SavedBackgroundInfo> = emptyList(),
    val assignments: Map<String, String> = emptyMap(),
)

/** Chat backgrounds of one ChatViewModel, kept in the container's BackgroundStore. */
internal class ChatBackgrounds(private val vm: ChatViewModel) {
    private val store = vm.container.backgroundStore

    /** Mirrors the store into ChatUiState.backgrounds, so changes made elsewhere (settings) show too. */
    fun load() {
        vm.viewModelScope.launch {
            combine(store.library, store.assignments, ::BackgroundUiState).collect { backgrounds ->
                vm._uiState.update { it.copy(backgrounds = backgrounds) }
            }
        }
    }

    fun saveBackgroundFromUri(target: BackgroundTarget, uri: Uri) = launchEdit { store.saveFromUri(target, uri) }
    fun deleteBackground(target: BackgroundTarget) = launchEdit { store.clear(target) }
    fun apply(target: BackgroundTarget, info: SavedBackgroundInfo) = launchEdit { store.apply(target, info) }
    fun rename(info: SavedBackgroundInfo, name: String) = launchEdit { store.rename(info, name) }
    fun delete(info: SavedBackgroundInfo) = launchEdit { store.delete(info) }
    fun clearAllBackgrounds() = launchEdit { clearBackgroundCache() }
    suspend fun clearBackgroundCache() = store.clearAll()

    // A failed file operation is reported like the chat's other errors instead of ending the app.
    private fun launchEdit(block: suspend () -> Unit) {
        vm.viewModelScope.launch {
            runCatching { block() }.onFailure { vm._errorFlow.tryEmit(it.message ?: "背景操作失败") }
        }
    }
}
