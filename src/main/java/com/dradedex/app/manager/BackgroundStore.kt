package com.dradedex.app.manager

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Chat backgrounds: picked images copied into app storage, and which one each target uses. */
class BackgroundStore(private val context: Context) {
    /** The saved backgrounds, newest first. */
    val library: StateFlow<List<SavedBackgroundInfo>> = MutableStateFlow(emptyList())

    /** The file each target uses, keyed by BackgroundTarget.name. */
    val assignments: StateFlow<Map<String, String>> = MutableStateFlow(emptyMap())

    /** Copies the picked image into the library and assigns it to the target. */
    suspend fun saveFromUri(target: BackgroundTarget, uri: Uri) { TODO("backgrounds") }

    /** The target uses no background any more. */
    suspend fun clear(target: BackgroundTarget) { TODO("backgrounds") }
}

/** The file a chat of this target shows: its own, or else the global one. */
fun Map<String, String>.backgroundPathFor(target: BackgroundTarget): String? =
    this[target.name] ?: this[BackgroundTarget.Global.name]
