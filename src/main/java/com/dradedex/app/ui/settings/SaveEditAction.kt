/*
 * Saves an edit by passing the entry and the current content and type drafts to the update
 * callback, then closes editing.
 */
package com.dradedex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.dradedex.app.data.db.entity.MemoryEntryEntity

internal class SaveEditAction(
    private val onUpdate: (MemoryEntryEntity, String, String) -> Unit,
    private val item: MemoryEntryEntity,
    private val editingContent: MutableState<String>,
    private val editingType: MutableState<String>,
    private val editingItem: MutableState<MemoryEntryEntity?>
) : () -> Unit {
    override fun invoke() {
        onUpdate(item, editingContent.value, editingType.value)
        // Runs only after onUpdate returns, so if that call throws, editing stays open.
        editingItem.value = null
    }
}
