package com.dradedex.app

import android.content.Intent
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.dradedex.app.manager.BackgroundTarget
import com.dradedex.app.manager.SavedBackgroundInfo
import com.dradedex.app.viewmodel.ChatViewModel
import java.io.File

/** A scope the scope dialog offers, with its label. */
data class BackgroundChoice(val label: String, val target: BackgroundTarget)

/** The scope picked in the scope dialog, waiting for its source: a picked image or the library. */
data class PendingBackgroundSelection(val label: String, val target: BackgroundTarget)

/** The scopes a character's chat offers: that character first, then everywhere and the main chat. */
fun backgroundOptions(characterId: String): List<BackgroundChoice> = listOf(
    BackgroundChoice("当前角色", BackgroundTarget.Character(characterId)),
    BackgroundChoice("全局", BackgroundTarget.Global),
    BackgroundChoice("主对话", BackgroundTarget.MainChat)
)

// The main chat's picked ("imported") and library backgrounds, in the saveable form that
// pendingBackgroundTarget holds.
val BACKGROUND_TARGET_IMPORTED: String = BackgroundTarget.MainChat.name
val BACKGROUND_TARGET_LIBRARY: String = BackgroundTarget.MainChat.name

/** Decodes a saveable target name; an unknown name falls back to HOME, as MainActivity does. */
fun String.toBackgroundTarget(): BackgroundTarget =
    runCatching { BackgroundTarget.valueOf(this) }.getOrDefault(BackgroundTarget.HOME)

// The chips of the library sheet; the same labels mark the targets on each item.
private fun libraryTargets(characterId: String?): List<Pair<String, BackgroundTarget>> =
    listOf("全局" to BackgroundTarget.Global, "主界面" to BackgroundTarget.MainChat) +
        listOfNotNull(characterId?.let { "角色" to BackgroundTarget.Character(it) })

private fun pickImage(picker: ActivityResultLauncher<PickVisualMediaRequest>) =
    picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))

/** First step: where the background applies. Shown while choices is not empty. */
@Composable
fun BackgroundScopeDialog(
    choices: List<BackgroundChoice>,
    onDismiss: () -> Unit,
    onSelect: (PendingBackgroundSelection) -> Unit
) {
    if (choices.isEmpty()) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("背景应用范围") },
        text = {
            Column {
                choices.forEach { choice ->
                    TextButton(onClick = { onSelect(PendingBackgroundSelection(choice.label, choice.target)) }) {
                        Text(choice.label)
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * Second step: a new image from the picker, one from the library, or none. The target is recorded
 * before the picker starts, because the picker's result only carries the image.
 */
@Composable
fun BackgroundSourceDialog(
    selections: List<PendingBackgroundSelection>,
    chatViewModel: ChatViewModel,
    backgroundPicker: ActivityResultLauncher<PickVisualMediaRequest>,
    onDismiss: () -> Unit,
    onOpenLibrary: (BackgroundTarget) -> Unit,
    setPendingBackgroundTarget: (BackgroundTarget) -> Unit
) {
    val selection = selections.firstOrNull() ?: return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("${selection.label}背景") },
        text = {
            Column {
                TextButton(onClick = {
                    setPendingBackgroundTarget(selection.target)
                    onDismiss()
                    pickImage(backgroundPicker)
                }) { Text("选择图片") }
                TextButton(onClick = {
                    setPendingBackgroundTarget(selection.target)
                    onDismiss()
                    onOpenLibrary(selection.target)
                }) { Text(stringResource(R.string.chat_background_library)) }
                TextButton(onClick = {
                    chatViewModel.clearCustomBackground(selection.target)
                    onDismiss()
                }) { Text(stringResource(R.string.chat_menu_clear_background)) }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/**
 * The saved backgrounds. The chips choose the target that "应用给…" and a newly added image go
 * to; each item marks the targets that use it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackgroundLibrarySheet(
    show: Boolean,
    chatViewModel: ChatViewModel,
    selectedCharacterForChatId: String?,
    resolveBackgroundTarget: () -> BackgroundTarget,
    backgroundPicker: ActivityResultLauncher<PickVisualMediaRequest>,
    onDismiss: () -> Unit,
    setPendingBackgroundTarget: (BackgroundTarget) -> Unit,
    onRename: (SavedBackgroundInfo) -> Unit
) {
    if (!show) return
    val backgrounds = chatViewModel.uiState.collectAsState().value.backgrounds
    val assignments = backgrounds.assignments
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.padding(horizontal = 16.dp)) {
            Text(stringResource(R.string.chat_background_library), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                val pending = resolveBackgroundTarget()
                libraryTargets(selectedCharacterForChatId).forEach { (label, target) ->
                    FilterChip(
                        selected = pending == target,
                        onClick = { setPendingBackgroundTarget(target) },
                        label = { Text(label) }
                    )
                }
                TextButton(onClick = { pickImage(backgroundPicker) }) { Text("添加") }
            }
            if (backgrounds.library.isEmpty()) {
                Text("背景库是空的", modifier = Modifier.padding(vertical = 24.dp))
            }
            LazyVerticalGrid(columns = GridCells.Adaptive(140.dp), modifier = Modifier.fillMaxWidth()) {
                items(backgrounds.library, key = { it.filePath }) { info ->
                    BackgroundLibraryItemContent(
                        info,
                        assignments[BackgroundTarget.Global.name],
                        assignments[BackgroundTarget.MainChat.name],
                        selectedCharacterForChatId?.let { assignments[BackgroundTarget.Character(it).name] },
                        selectedCharacterForChatId,
                        onRename,
                        chatViewModel,
                        resolveBackgroundTarget,
                        onDismiss
                    )()
                }
            }
        }
    }
}

/** Renames a saved background; shown while info is not null. */
@Composable
fun BackgroundRenameDialog(info: SavedBackgroundInfo?, chatViewModel: ChatViewModel, onDismiss: () -> Unit) {
    if (info == null) return
    var name by remember(info) { mutableStateOf(info.name) }
    // A window as wide as the screen: with the platform's wrap-content width the dialog is
    // measured twice per layout, and the text field's changing layout then never settles
    // (seen under Robolectric).
    AlertDialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
        title = { Text("重命名背景") },
        text = { OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("名称") }, singleLine = true) },
        confirmButton = {
            TextButton(onClick = {
                chatViewModel.backgrounds.rename(info, name)
                onDismiss()
            }) { Text("确定") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } }
    )
}

/** "应用给…": applies to the target chosen for the sheet, then closes it. */
internal class ResolveAndApplyBackground(
    private val chatViewModel: ChatViewModel,
    private val info: SavedBackgroundInfo,
    private val resolveBackgroundTarget: () -> BackgroundTarget?,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        resolveBackgroundTarget()?.let { chatViewModel.backgrounds.apply(it, info) }
        onDismiss()
    }
}

/** "应用": applies to the home (global) target. */
internal class ApplyBackground(private val chatViewModel: ChatViewModel, private val info: SavedBackgroundInfo) : () -> Unit {
    override fun invoke() = chatViewModel.backgrounds.apply(BackgroundTarget.HOME, info)
}

internal class DeleteBackground(private val chatViewModel: ChatViewModel, private val info: SavedBackgroundInfo) : () -> Unit {
    override fun invoke() = chatViewModel.backgrounds.delete(info)
}

internal class AssignToCharacter(
    private val chatViewModel: ChatViewModel,
    private val info: SavedBackgroundInfo,
    private val characterId: String
) : () -> Unit {
    override fun invoke() = chatViewModel.backgrounds.apply(BackgroundTarget.Character(characterId), info)
}

internal class RenameBackgroundAction(
    private val onRename: (SavedBackgroundInfo) -> Unit,
    private val info: SavedBackgroundInfo
) : () -> Unit {
    override fun invoke() = onRename(info)
}

/** Sends the image to another app through the share sheet, as a content uri of the FileProvider. */
internal class ShareBackground(private val chatViewModel: ChatViewModel, private val info: SavedBackgroundInfo) : () -> Unit {
    override fun invoke() {
        val context = chatViewModel.container.context
        val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(info.filePath))
        val send = Intent(Intent.ACTION_SEND)
            .setType("image/*")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(send, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
