/*
 * Exposes MemoryViewModel.archive as a one-argument function value, forwarding each memory entry
 * unchanged.
 */
package com.dradedex.app

import com.dradedex.app.data.db.entity.MemoryEntryEntity
import com.dradedex.app.viewmodel.MemoryViewModel

internal class ArchiveMemoryAction(private val viewModel: MemoryViewModel) : (MemoryEntryEntity) -> Unit {
    override fun invoke(entry: MemoryEntryEntity) {
        viewModel.archive(entry)
    }
}
