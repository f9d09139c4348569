package com.dradedex.app.viewmodel

import android.content.Context
import android.net.Uri
import androidx.lifecycle.ViewModel
import com.dradedex.app.core.AppContainer
import com.dradedex.app.data.db.entity.MemoryEntryEntity
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

data class MemoryUiState(
    val query: String = "",
    val items: List<MemoryEntryEntity> = emptyList(),
)

class MemoryViewModel(internal val container: AppContainer) : ViewModel() {
    internal val _uiState = MutableStateFlow(MemoryUiState())
    val uiState: StateFlow<MemoryUiState> = _uiState.asStateFlow()

    internal val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events.asSharedFlow()

    fun search(query: String) { TODO("memory") }
    fun add(title: String, content: String, type: String) { TODO("memory") }
    fun update(entry: MemoryEntryEntity, content: String, type: String) { TODO("memory") }
    fun togglePinned(entry: MemoryEntryEntity) { TODO("memory") }
    fun archive(entry: MemoryEntryEntity) { TODO("memory") }
    fun exportMemoryBankToUri(uri: Uri, onResult: (Boolean) -> Unit) { TODO("memory") }
    fun importMemoryBankFromUri(uri: Uri, onResult: (Boolean) -> Unit) { TODO("memory") }
    fun export(context: Context, uri: Uri) { TODO("memory") }
    fun import_(context: Context, uri: Uri) { TODO("memory") }
}
