package com.dradedex.app.ui.settings

import androidx.compose.runtime.Composable
import com.dradedex.app.viewmodel.MemoryViewModel

/** The MEMORY page of settings: the memory bank's list, search, edits, export and import. */
@Composable
fun MemorySettingsPage(
    viewModel: MemoryViewModel,
    onExportAutoMemory: () -> Unit,
    onImportAutoMemory: () -> Unit,
) {
    TODO("memory")
}
