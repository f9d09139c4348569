/*
 * Ends editing by setting the shared editing-item state to null, so no entry stays in edit mode.
 */
package com.dradedex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.dradedex.app.data.db.entity.MemoryEntryEntity

internal class CancelEditAction(
    private val editingItem: MutableState<MemoryEntryEntity?>
) : () -> Unit {
    override fun invoke() {
        editingItem.value = null
    }
}
