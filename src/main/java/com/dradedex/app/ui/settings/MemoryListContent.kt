/*
 * Fills a lazy list with the memory screen: a header item first, then either one empty-state
 * message or one card per entry in the UI state. The same three editing states go to the header
 * and to every card, so all of them share one edit session. This class only lays out items and
 * passes callbacks and states along.
 */
package com.dradedex.app.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradedex.app.data.db.entity.MemoryEntryEntity
import com.dradedex.app.viewmodel.MemoryUiState

internal class MemoryListContent(
    private val onSearch: (String) -> Unit,
    private val onUpdate: (MemoryEntryEntity, String, String) -> Unit,
    private val uiState: MemoryUiState,
    private val onTogglePinned: (MemoryEntryEntity) -> Unit,
    private val onArchive: (MemoryEntryEntity) -> Unit,
    private val editingItem: MutableState<MemoryEntryEntity?>,
    private val editingContent: MutableState<String>,
    private val editingType: MutableState<String>
) : (LazyListScope) -> Unit {

    override fun invoke(lazyColumn: LazyListScope) {
        // The header is emitted in both branches, so it stays visible when the list is empty.
        lazyColumn.item { MemoryHeader(uiState, onSearch, onUpdate, editingItem, editingContent, editingType) }
        // An empty item list yields exactly one text item in place of any cards.
        if (uiState.items.isEmpty()) {
            lazyColumn.item {
                Text("还没有记忆。点击上面的添加按钮开始。", style = MaterialTheme.typography.bodyMedium)
            }
        } else {
            // Keying by id keeps each card's state tied to its entry when items move or are
            // removed; ids must be unique, since duplicate keys make the lazy list throw.
            lazyColumn.items(
                uiState.items,
                key = { item -> item.id }
            ) { item ->
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = MaterialTheme.colorScheme.surface,
                    shape = RoundedCornerShape(20.dp)
                ) {
                    // Each card gets the same update, pin and archive callbacks and shared editing
                    // states.
                    MemoryItemContent(
                        onUpdate = onUpdate,
                        item = item,
                        onTogglePinned = onTogglePinned,
                        onArchive = onArchive,
                        editingItem = editingItem,
                        editingContent = editingContent,
                        editingType = editingType
                    )
                }
            }
        }
    }
}
