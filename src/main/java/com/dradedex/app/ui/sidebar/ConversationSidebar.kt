/*
 * Renders the drawer's search field and grouped conversation list, and owns the two dialogs the
 * list opens. Remembered state holds the query, the favourites toggle, the conversation whose menu
 * is open, the rename text and the conversation awaiting delete confirmation. The list content and
 * the action objects write this state, and a non-null menu or delete value is what puts that
 * dialog on screen. Every change to data goes out through the callbacks instead of being applied
 * here.
 */
package com.dradedex.app.ui.sidebar

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.ConversationEntity
import java.util.Calendar

/**
 * The drawer's conversation list: search, the favourite messages, the conversations grouped
 * (pinned, today, earlier), each one's menu (rename, pin, export to the knowledge book with or
 * without archiving, delete) and the delete confirmation, which a swipe asks for too.
 */
@Composable
fun ConversationSidebar(
    conversations: List<ConversationEntity>,
    favorites: List<ChatMessageEntity>,
    selectedConversationId: String?,
    onSelectConversation: (String) -> Unit,
    onRenameConversation: (String, String) -> Unit,
    onDeleteConversation: (String) -> Unit,
    onTogglePinned: (String) -> Unit,
    onSaveToKnowledgeBook: (String) -> Unit,
    onExportConversation: (String, Boolean) -> Unit,
    modifier: Modifier = Modifier,
    header: @Composable ColumnScope.() -> Unit,
) {
    // Plain remember keeps these values only while the sidebar stays composed; they are not saved
    // across activity recreation.
    val query = remember { mutableStateOf("") }
    val showFavorites = remember { mutableStateOf(false) }
    val menuConversation = remember { mutableStateOf<ConversationEntity?>(null) }
    val deletingConversation = remember { mutableStateOf<ConversationEntity?>(null) }
    val renameValue = remember { mutableStateOf("") }
    // This is midnight of the current day in the device's default time zone, recomputed on each
    // composition, and it splits today's conversations from earlier ones.
    val startOfToday = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
    }.timeInMillis
    // The query is trimmed and matched anywhere in the title, ignoring case, so a blank query
    // keeps every conversation; for example " trip " keeps "Road Trip". The newest updatedAt comes
    // first in each group.
    val shown = conversations.filter { it.title.contains(query.value.trim(), ignoreCase = true) }.sortedByDescending { it.updatedAt }
    // A pinned conversation goes only into the first group, whatever its date; the rest are split
    // at startOfToday. Empty groups are dropped, so no header appears for them.
    val grouped = listOf(
        "置顶" to shown.filter { it.isPinned },
        "今天" to shown.filter { !it.isPinned && it.updatedAt >= startOfToday },
        "更早" to shown.filter { !it.isPinned && it.updatedAt < startOfToday },
    ).filter { it.second.isNotEmpty() }
    Column(modifier.padding(horizontal = 12.dp)) {
        header()
        OutlinedTextField(
            query.value,
            { query.value = it },
            Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text("搜索对话") },
            leadingIcon = { Icon(Icons.Default.Search, null) },
        )
        // weight(1f) gives the list the height left under the header and the search field. The
        // delete request looks the id up in the unfiltered list; an unknown id yields null, so no
        // dialog is shown.
        LazyColumn(
            Modifier.weight(1f),
            content = ConversationListContent(
                favorites, grouped, showFavorites, selectedConversationId, onSelectConversation,
                { id -> deletingConversation.value = conversations.firstOrNull { it.id == id } },
                onTogglePinned, onSaveToKnowledgeBook, query, menuConversation, renameValue,
            ),
        )
    }
    // conv is the entity captured when the menu opened. Dismissing the dialog or pressing close
    // sets the state back to null, which removes the dialog.
    menuConversation.value?.let { conv ->
        AlertDialog(
            onDismissRequest = { menuConversation.value = null },
            title = { Text(conv.title) },
            text = {
                Column {
                    OutlinedTextField(renameValue.value, UpdateRenameValueAction(renameValue), singleLine = true, label = { Text("标题") })
                    TextButton(onClick = TogglePinnedMenuAction(onTogglePinned, conv)) { Text(if (conv.isPinned) "取消置顶" else "置顶") }
                    TextButton(onClick = ExportAndArchiveAction(onExportConversation, conv, menuConversation)) { Text("归档到知识库") }
                    TextButton(onClick = ExportWithoutArchiveAction(onExportConversation, conv, menuConversation)) { Text("存入知识库") }
                    TextButton(onClick = DeleteMenuItemAction(conv, deletingConversation, menuConversation)) { Text("删除") }
                }
            },
            confirmButton = { TextButton(onClick = RenameConversationAction(onRenameConversation, conv, renameValue, menuConversation)) { Text("重命名") } },
            dismissButton = { TextButton(onClick = { menuConversation.value = null }) { Text("关闭") } },
        )
    }
    // Only the confirm button deletes the conversation, and it then clears the state; dismissing
    // or cancelling only clears it.
    deletingConversation.value?.let { conv ->
        AlertDialog(
            onDismissRequest = { deletingConversation.value = null },
            title = { Text("删除对话") },
            text = { Text("删除「${conv.title}」和它的全部消息？") },
            confirmButton = {
                TextButton(onClick = {
                    onDeleteConversation(conv.id)
                    deletingConversation.value = null
                }) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { deletingConversation.value = null }) { Text("取消") } },
        )
    }
}
