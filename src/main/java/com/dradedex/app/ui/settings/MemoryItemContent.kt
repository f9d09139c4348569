/*
 * Renders the memory list's header and its rows, with editing driven by three states the caller
 * hoists. editingItem marks the one entry under edit, and editingContent and editingType hold its
 * draft text. Starting an edit fills both drafts from the entry and then sets editingItem. Because
 * all rows and the header share the same states, opening one edit replaces any other, and only one
 * entry is ever in edit. Save and cancel are handed the entry and the states, so whatever they
 * change shows up in every row.
 */
package com.dradedex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradedex.app.data.db.entity.MemoryEntryEntity
import com.dradedex.app.viewmodel.MemoryUiState

/**
 * The list's header: the search field and the add button. Adding opens the same edit as a row,
 * for an entry that is not stored yet (id 0); saving it adds the entry.
 */
@Composable
internal fun MemoryHeader(
    uiState: MemoryUiState,
    onSearch: (String) -> Unit,
    onUpdate: (MemoryEntryEntity, String, String) -> Unit,
    editingItem: MutableState<MemoryEntryEntity?>,
    editingContent: MutableState<String>,
    editingType: MutableState<String>
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = uiState.query,
            onValueChange = onSearch,
            label = { Text("搜索记忆") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        val editing = editingItem.value
        // Only the new entry opens its fields here. A stored entry under edit has a nonzero id and
        // opens in its own row instead.
        if (editing != null && editing.id == 0L) {
            MemoryEditFields(editing, onUpdate, editingItem, editingContent, editingType)
        } else {
            // The drafts start as empty content with type "fact". The fresh entity is then what
            // the id check above picks up, so the fields replace this button.
            TextButton(onClick = {
                editingContent.value = ""
                editingType.value = "fact"
                editingItem.value = MemoryEntryEntity(title = "", content = "")
            }) { Text("添加记忆") }
        }
    }
}

/** One entry: its text, or its edit while it is the entry being edited. */
@Composable
internal fun MemoryItemContent(
    item: MemoryEntryEntity,
    onTogglePinned: (MemoryEntryEntity) -> Unit,
    onArchive: (MemoryEntryEntity) -> Unit,
    editingItem: MutableState<MemoryEntryEntity?>,
    editingContent: MutableState<String>,
    editingType: MutableState<String>,
    onUpdate: (MemoryEntryEntity, String, String) -> Unit
) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The pin icon appears only for pinned entries.
            if (item.isPinned) Icon(Icons.Filled.PushPin, contentDescription = "已置顶", modifier = Modifier.size(16.dp))
            Text(item.title, style = MaterialTheme.typography.titleSmall)
        }
        // Matched by id rather than by equality, so the row stays in edit even when the list
        // reloads the entry with changed fields. With no edit open, null never equals an id.
        if (editingItem.value?.id == item.id) {
            MemoryEditFields(item, onUpdate, editingItem, editingContent, editingType)
        } else {
            Text(item.content, style = MaterialTheme.typography.bodyMedium)
            Text(item.type, style = MaterialTheme.typography.labelSmall)
            Row {
                TextButton(onClick = { onTogglePinned(item) }) { Text(if (item.isPinned) "取消置顶" else "置顶") }
                // Copies the entry's own text and type into the shared drafts, overwriting
                // whatever another open edit held.
                TextButton(onClick = {
                    editingContent.value = item.content
                    editingType.value = item.type
                    editingItem.value = item
                }) { Text("编辑") }
                TextButton(onClick = ArchiveItemAction(onArchive, item)) { Text("归档") }
            }
        }
    }
}

// The drafts of the entry being edited, shared by the rows and the header's add.
@Composable
private fun MemoryEditFields(
    item: MemoryEntryEntity,
    onUpdate: (MemoryEntryEntity, String, String) -> Unit,
    editingItem: MutableState<MemoryEntryEntity?>,
    editingContent: MutableState<String>,
    editingType: MutableState<String>
) {
    // Multi-line, so the content can span several lines.
    OutlinedTextField(
        value = editingContent.value,
        onValueChange = EditingContentChange(editingContent),
        label = { Text("内容") },
        modifier = Modifier.fillMaxWidth()
    )
    // A free text field, not a choice: any typed string becomes the type.
    OutlinedTextField(
        value = editingType.value,
        onValueChange = EditingTypeChange(editingType),
        label = { Text("类型") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth()
    )
    Row {
        // For the header this is the new entity, so the same save path serves both adding and
        // editing.
        TextButton(onClick = SaveEditAction(onUpdate, item, editingContent, editingType, editingItem)) { Text("保存") }
        TextButton(onClick = CancelEditAction(editingItem)) { Text("取消") }
    }
}
