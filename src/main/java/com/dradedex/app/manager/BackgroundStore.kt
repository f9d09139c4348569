package com.dradedex.app.manager

import android.content.Context
import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/** Chat backgrounds: picked images copied into app storage, and which one each target uses. */
class BackgroundStore(private val context: Context) {
    private val dir = File(context.filesDir, "backgrounds")

    // One preferences file holds both records: "name:<file path>" -> the name shown in the
    // library, and "target:<BackgroundTarget.name>" -> the file path that target uses.
    private val prefs = context.getSharedPreferences("hana_backgrounds", Context.MODE_PRIVATE)

    private val _library = MutableStateFlow(readLibrary())
    private val _assignments = MutableStateFlow(readAssignments())

    /** The saved backgrounds, newest first. */
    val library: StateFlow<List<SavedBackgroundInfo>> = _library.asStateFlow()

    /** The file each target uses, keyed by BackgroundTarget.name. */
    val assignments: StateFlow<Map<String, String>> = _assignments.asStateFlow()

    /** Copies the picked image into the library and assigns it to the target. */
    suspend fun saveFromUri(target: BackgroundTarget, uri: Uri) = edit {
        dir.mkdirs()
        val file = File(dir, "bg_${System.currentTimeMillis()}_${(1000..9999).random()}.img")
        val input = context.contentResolver.openInputStream(uri) ?: error("无法读取所选图片")
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        putString("name:${file.path}", "背景 ${_library.value.size + 1}")
        putString("target:${target.name}", file.path)
    }

    /** The target uses no background any more. */
    suspend fun clear(target: BackgroundTarget) = edit { remove("target:${target.name}") }

    /** The target uses this saved background from now on. */
    suspend fun apply(target: BackgroundTarget, info: SavedBackgroundInfo) =
        edit { putString("target:${target.name}", info.filePath) }

    suspend fun rename(info: SavedBackgroundInfo, name: String) = edit { putString("name:${info.filePath}", name) }

    /** Removes the background from the library; the targets that used it fall back to none. */
    suspend fun delete(info: SavedBackgroundInfo) = edit {
        File(info.filePath).delete()
        remove("name:${info.filePath}")
        _assignments.value.filterValues { it == info.filePath }.keys.forEach { remove("target:$it") }
    }

    /** Deletes every saved background and every assignment. */
    suspend fun clearAll() = edit {
        dir.deleteRecursively()
        clear()
    }

    // Runs one change off the main thread, commits it and publishes the new state.
    private suspend fun edit(change: android.content.SharedPreferences.Editor.() -> Unit) = withContext(Dispatchers.IO) {
        prefs.edit().apply(change).commit()
        _library.value = readLibrary()
        _assignments.value = readAssignments()
    }

    private fun readLibrary(): List<SavedBackgroundInfo> =
        dir.listFiles().orEmpty()
            .sortedWith(compareByDescending<File> { it.lastModified() }.thenByDescending { it.name })
            .map { SavedBackgroundInfo(prefs.getString("name:${it.path}", null) ?: it.nameWithoutExtension, it.path, Uri.fromFile(it)) }

    private fun readAssignments(): Map<String, String> =
        prefs.all.filterKeys { it.startsWith("target:") }
            .map { (key, value) -> key.removePrefix("target:") to value.toString() }
            .toMap()
}

/** The file a chat of this target shows: its own, or else the global one. */
fun Map<String, String>.backgroundPathFor(target: BackgroundTarget): String? =
    this[target.name] ?: this[BackgroundTarget.Global.name]
