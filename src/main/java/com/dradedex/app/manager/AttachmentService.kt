/*
 * Copies content the user picked, and camera bitmaps, into filesDir/attachments on the IO
 * dispatcher. Each copy is described as a ChatAttachment holding its id, kind, absolute path,
 * display name and MIME type.
 */
package com.dradedex.app.manager

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import com.dradedex.app.ui.chat.AttachmentKind
import com.dradedex.app.ui.chat.ChatAttachment
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Copies what the user attaches to a message into app storage. */
class AttachmentService(private val context: Context) {
    /**
     * A getter, so each access rebuilds the File and runs mkdirs(), recreating the folder if it
     * has been removed.
     */
    private val directory: File get() = File(context.filesDir, "attachments").apply { mkdirs() }

    /** Copies the picked content to "<id>_<name>", keeping its display name and type. */
    suspend fun persistPickedUri(uri: Uri, id: String, kind: AttachmentKind): ChatAttachment = withContext(Dispatchers.IO) {
        val resolver = context.contentResolver
        // If the query throws or finds no row, the name falls back to the URI's last path segment,
        // then to the id.
        val name = runCatching {
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull() ?: uri.lastPathSegment ?: id
        // Slashes are replaced so a name cannot add subdirectories. The id prefix keeps two picks
        // with the same display name in separate files.
        val file = File(directory, "${id}_${name.replace('/', '_')}")
        // Throws NullPointerException if the resolver returns no stream. That happens before the
        // output file is opened, so no empty file is left behind.
        resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        // The resolver's own type is tried first. Otherwise the type is guessed from the
        // lowercased extension ("Notes.PDF" gives pdf, then application/pdf), and otherwise it is
        // the generic binary type.
        val mimeType = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"
        ChatAttachment(id, kind, file.absolutePath, name, mimeType)
    }

    /** Saves the photo as a JPEG. */
    suspend fun persistCameraBitmap(bitmap: Bitmap): ChatAttachment = withContext(Dispatchers.IO) {
        val id = "camera_${System.currentTimeMillis()}"
        val file = File(directory, "$id.jpg")
        // Quality 90 on JPEG's 0–100 scale. The stream is closed by use whether or not compress
        // succeeds.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ChatAttachment(id, AttachmentKind.IMAGE, file.absolutePath, file.name, "image/jpeg")
    }
}
