package com.dradedex.app.viewmodel

import android.net.Uri
import com.dradedex.app.manager.BackgroundTarget
import com.dradedex.app.manager.SavedBackgroundInfo

/** The saved backgrounds and the file each target uses (keyed by BackgroundTarget.name). */
data class BackgroundUiState(
    val library: List<SavedBackgroundInfo> = emptyList(),
    val assignments: Map<String, String> = emptyMap(),
)

/** Chat backgrounds of one ChatViewModel, kept in the container's BackgroundStore. */
internal class ChatBackgrounds(private val vm: ChatViewModel) {
    fun load() {}
    fun saveBackgroundFromUri(target: BackgroundTarget, uri: Uri) { TODO("backgrounds") }
    fun deleteBackground(target: BackgroundTarget) { TODO("backgrounds") }
    fun clearAllBackgrounds() { TODO("backgrounds") }
    suspend fun clearBackgroundCache() { TODO("backgrounds") }
}
