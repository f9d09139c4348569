/*
 * Forwards an existing memory entry with its new title and content, in that order, to
 * MemoryViewModel.update.
 */
package com.dradedex.app

import com.dradedex.app.data.db.entity.MemoryEntryEntity
import com.dradedex.app.viewmodel.MemoryViewModel

internal class UpdateMemoryAction(private val viewModel: MemoryViewModel) : (MemoryEntryEntity, String, String) -> Unit {
    override fun invoke(entry: MemoryEntryEntity, title: String, content: String) {
        viewModel.update(entry, title, content)
    }
}
