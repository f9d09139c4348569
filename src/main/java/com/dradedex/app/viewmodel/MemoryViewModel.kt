package com.dradedex.app.viewmodel

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dradedex.app.R
import com.dradedex.app.core.AppContainer
import com.dradedex.app.data.db.MemoryDatabase
import com.dradedex.app.data.db.entity.MemoryEntryEntity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

data class MemoryUiState(
    val query: String = "",
    val items: List<MemoryEntryEntity> = emptyList(),
)

class MemoryViewModel(internal val container: AppContainer) : ViewModel() {
    internal val _uiState = MutableStateFlow(MemoryUiState())
    val uiState: StateFlow<MemoryUiState> = _uiState.asStateFlow()

    internal val _events = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val events: SharedFlow<String> = _events.asSharedFlow()

    private val repository = container.memoryRepository
    private val query = MutableStateFlow("")
    private var observer: Job? = null

    init {
        observe()
    }

    // The active entries (pinned first), narrowed to the query. Started again after an import,
    // because the flow belongs to the database that the import closes.
    private fun observe() {
        observer = viewModelScope.launch {
            combine(repository.observeActive(), query) { entries, q ->
                MemoryUiState(q, entries.filter { q.isBlank() || it.title.contains(q, true) || it.content.contains(q, true) })
            }.collect { _uiState.value = it }
        }
    }

    // The field shows the query at once; the filtered list follows from the flow.
    fun search(query: String) {
        _uiState.update { it.copy(query = query) }
        this.query.value = query
    }

    fun add(title: String, content: String, type: String) {
        viewModelScope.launch { repository.add(MemoryEntryEntity(title = title, content = content, type = type)) }
    }

    /**
     * Saves an edit. An entry that is not stored yet (id 0, from the header's add) is added, its
     * title taken from the content's first line.
     */
    fun update(entry: MemoryEntryEntity, content: String, type: String) {
        if (entry.id == 0L) return add(entry.title.ifBlank { content.lineSequence().first().take(24) }, content, type)
        save(entry.copy(content = content, type = type))
    }

    fun togglePinned(entry: MemoryEntryEntity) = save(entry.copy(isPinned = !entry.isPinned))

    fun archive(entry: MemoryEntryEntity) = save(entry.copy(isArchived = true))

    private fun save(entry: MemoryEntryEntity) {
        viewModelScope.launch { repository.update(entry.copy(updatedAt = System.currentTimeMillis())) }
    }

    /** Writes the memory bank's database file, with the write-ahead log folded in, to the uri. */
    fun exportMemoryBankToUri(uri: Uri, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    container.memoryDatabase.openHelper.writableDatabase
                        .query("PRAGMA wal_checkpoint(TRUNCATE)").use { it.moveToFirst() }
                    val output = container.context.contentResolver.openOutputStream(uri, "wt") ?: error("no output")
                    output.use { databaseFile().inputStream().use { input -> input.copyTo(it) } }
                }.isSuccess
            }
            onResult(ok)
        }
    }

    /**
     * Replaces the memory bank with the SQLite database at the uri. The file is checked first (an
     * SQLite database holding the memory table), so a wrong file changes nothing.
     */
    fun importMemoryBankFromUri(uri: Uri, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            val candidate = File(container.context.cacheDir, "memory_import.sqlite3")
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    val input = container.context.contentResolver.openInputStream(uri) ?: error("no input")
                    input.use { source -> candidate.outputStream().use { source.copyTo(it) } }
                    check(holdsMemoryTable(candidate))
                }.isSuccess
            }
            if (ok) {
                observer?.cancelAndJoin()
                withContext(Dispatchers.IO) {
                    container.memoryDatabase.close()
                    val target = databaseFile()
                    candidate.copyTo(target, overwrite = true)
                    // A log left by the old database would be replayed into the new file.
                    File(target.path + "-wal").delete()
                    File(target.path + "-shm").delete()
                    container.reopenMemoryDatabase()
                }
                observe()
            }
            candidate.delete()
            onResult(ok)
        }
    }

    /** The launchers' form: reports the result as an event instead of a callback. */
    fun export(context: Context, uri: Uri) = exportMemoryBankToUri(uri) { ok ->
        _events.tryEmit(context.getString(if (ok) R.string.export_auto_memory_file_success else R.string.export_auto_memory_file_error))
    }

    fun import_(context: Context, uri: Uri) = importMemoryBankFromUri(uri) { ok ->
        _events.tryEmit(context.getString(if (ok) R.string.import_auto_memory_file_success else R.string.import_auto_memory_file_error))
    }

    private fun databaseFile(): File = container.context.getDatabasePath(MemoryDatabase.FILE_NAME)

    private fun holdsMemoryTable(file: File): Boolean {
        val header = ByteArray(16)
        val read = file.inputStream().use { it.read(header) }
        if (read < 16 || String(header, Charsets.US_ASCII) != "SQLite format 3\u0000") return false
        return SQLiteDatabase.openDatabase(file.path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", arrayOf("memory_entries"))
                .use { it.moveToFirst() }
        }
    }
}
