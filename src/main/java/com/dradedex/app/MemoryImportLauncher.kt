/*
 * Passes a chosen Uri and the context to the memory view model's import_. A null Uri is ignored,
 * so nothing is read.
 */
package com.dradedex.app

import android.content.Context
import android.net.Uri
import com.dradedex.app.viewmodel.MemoryViewModel

internal class MemoryImportLauncher(
    private val memoryViewModel: MemoryViewModel,
    private val context: Context,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        if (uri != null) {
            memoryViewModel.import_(context, uri)
        }
    }
}
