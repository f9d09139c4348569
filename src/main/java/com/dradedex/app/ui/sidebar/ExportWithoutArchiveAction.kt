/*
 * Packs the export callback, the conversation and the menu state into fields, so the menu button
 * can take an instance as its onClick; invoking it passes false as the Boolean.
 */
package com.dradedex.app.ui.sidebar

import androidx.compose.runtime.MutableState

import com.dradedex.app.data.db.entity.ConversationEntity

internal class ExportWithoutArchiveAction(
    private val onExportConversation: (String, Boolean) -> Unit,
    private val conv: ConversationEntity,
    private val menuConversationState: MutableState<com.dradedex.app.data.db.entity.ConversationEntity?>
) : () -> Unit {
    /**
     * Exports with archive set to false, then closes the menu.
     */
    override fun invoke() {
        onExportConversation(conv.id, false)
        // A null menu state removes the menu dialog.
        menuConversationState.value = null
    }
}
