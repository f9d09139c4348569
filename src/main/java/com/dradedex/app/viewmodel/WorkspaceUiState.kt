package com.dradedex.app.viewmodel

import com.dradedex.app.data.db.entity.MemoryEntryEntity

/** Messages and results of the workspace's conversation, model and memory tools. */
data class WorkspaceUiState(
    val importError: String? = null,
    val exportMessage: String? = null,
    val memoryMessage: String? = null,
    val modelListError: String? = null,
    val connectionMessage: String? = null,
    val webSearchMessage: String? = null,
    // A newer version waiting to be installed; null when none was announced.
    val updateVersion: String? = null,
    // The memory bank as the knowledge-book panel last queried it, and that query.
    val memoryQuery: String = "",
    val memoryCards: List<MemoryEntryEntity> = emptyList(),
)
