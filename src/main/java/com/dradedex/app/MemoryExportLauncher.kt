/*
 * Passes a chosen Uri and the context to the memory view model's export. A null Uri is ignored, so
 * nothing is written.
 */
package com.dradedex.app

import android.content.Context
import android.net.Uri
import com.dradedex.app.viewmodel.MemoryViewModel

internal class MemoryExportLauncher(
    private val memoryViewModel: MemoryViewModel,
    private val context: Context,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        if (uri != null) {
            memoryViewModel.export(context, uri)
        }
    }
}
