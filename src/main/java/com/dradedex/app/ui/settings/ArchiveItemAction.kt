/*
 * Wraps an archive callback and one entry as a no-argument function that archives that entry.
 */
package com.dradedex.app.ui.settings

import com.dradedex.app.data.db.entity.MemoryEntryEntity

internal class ArchiveItemAction(
    private val onArchive: (MemoryEntryEntity) -> Unit,
    private val item: MemoryEntryEntity
) : () -> Unit {
    override fun invoke() {
        onArchive(item)
    }
}
