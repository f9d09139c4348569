/*
 * Exposes MemoryViewModel.togglePinned as a one-argument function, passing each memory entry to
 * the view model unchanged.
 */
package com.dradedex.app

import com.dradedex.app.data.db.entity.MemoryEntryEntity
import com.dradedex.app.viewmodel.MemoryViewModel

internal class TogglePinnedAction(private val viewModel: MemoryViewModel) : (MemoryEntryEntity) -> Unit {
    override fun invoke(entry: MemoryEntryEntity) {
        viewModel.togglePinned(entry)
    }
}
