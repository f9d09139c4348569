/*
 * Builds the settings page for the memory bank: export and import buttons above a lazy list of
 * entries. The list is produced by MemoryListContent from search, update, pin and archive actions
 * bound to the view model, plus three edit states owned by this page.
 */
package com.dradedex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradedex.app.ArchiveMemoryAction
import com.dradedex.app.TogglePinnedAction
import com.dradedex.app.UpdateMemoryAction
import com.dradedex.app.data.db.entity.MemoryEntryEntity
import com.dradedex.app.viewmodel.MemoryViewModel

/** The MEMORY page of settings: the memory bank's list, search, edits, export and import. */
@Composable
fun MemorySettingsPage(
    viewModel: MemoryViewModel,
    onExportAutoMemory: () -> Unit,
    onImportAutoMemory: () -> Unit,
) {
    // Every new state from the view model recomposes the page, and the list along with it.
    val uiState by viewModel.uiState.collectAsState()
    // The edit states live here rather than inside list items. An item scrolled off screen leaves
    // composition and would lose its own remembered state, but these survive.
    val editingItem = remember { mutableStateOf<MemoryEntryEntity?>(null) }
    val editingContent = remember { mutableStateOf("") }
    val editingType = remember { mutableStateOf("") }
    Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onExportAutoMemory) { Text("导出记忆库") }
            OutlinedButton(onClick = onImportAutoMemory) { Text("导入记忆库") }
        }
        // MemoryListContent is passed as the list's content, so the header and rows it adds are
        // ordinary lazy items.
        LazyColumn(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = MemoryListContent(
                viewModel::search,
                UpdateMemoryAction(viewModel),
                uiState,
                TogglePinnedAction(viewModel),
                ArchiveMemoryAction(viewModel),
                editingItem,
                editingContent,
                editingType
            )
        )
    }
}
