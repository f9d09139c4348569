package com.dradedex.app.viewmodel

/** Messages and results of the workspace's conversation, model and memory tools. */
data class WorkspaceUiState(
    val importError: String? = null,
    val exportMessage: String? = null,
)
