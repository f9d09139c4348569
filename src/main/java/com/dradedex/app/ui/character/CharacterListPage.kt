/*
 * Builds the character list screen: a search row with a create menu, one lazy list holding the
 * character cards and then a header and the conversation cards, and a dialog for picking
 * group-chat members. CharacterListScreen owns the screen's remembered state (the query, the menu
 * and dialog flags, and the ticked member ids) and turns card-level events into id callbacks.
 * CharacterListItem and ConversationCardContent each draw a single row. The small action classes
 * each close the conversation menu before acting, so the menu is hidden before a callback runs or
 * the rename dialog opens. formatTimeAgo gives the relative time shown on conversation cards, and
 * CharacterListLabels holds menu texts and icons, each as a single shared instance.
 */
package com.dradedex.app.ui.character

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ConversationEntity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The characters list: search, the create menu (character, import, story, group chat), the cards
 * and below them the conversations, where stories ("故事：…") and group chats show. Ids are passed
 * up; only editing hands up the whole card.
 */
@Composable
fun CharacterListScreen(
    characters: List<CharacterCardEntity>,
    conversations: List<ConversationEntity>,
    creativePresetEnabledByCharacter: Map<String, Boolean>,
    creativePresetAffectsPersonaByCharacter: Map<String, Boolean>,
    onCreateCharacter: () -> Unit,
    onCreateStory: () -> Unit,
    onSelectCharacter: (String) -> Unit,
    onNewConversation: (String) -> Unit,
    onRenameConversation: (String, String) -> Unit,
    onDeleteConversation: (String) -> Unit,
    onToggleCreativePreset: (String, Boolean) -> Unit,
    onEditCharacter: (CharacterCardEntity) -> Unit,
    onDuplicateCharacter: (String) -> Unit,
    onDeleteCharacter: (String) -> Unit,
    onExportCharacter: (String) -> Unit,
    onExportCharacterJson: (String) -> Unit,
    onExportCharacterPng: (String) -> Unit,
    onImportCharacter: () -> Unit,
    modifier: Modifier = Modifier,
    onCreateGroupChat: ((List<CharacterCardEntity>) -> Unit)? = null,
    onExportConversation: ((ConversationEntity, String) -> Unit)? = null,
    onOpenConversation: (ConversationEntity) -> Unit = { conv -> conv.characterId?.let(onSelectCharacter) },
) {
    // These four states use plain remember, so they last only while this composition lives and are
    // reset by a configuration change such as rotation.
    val searchQuery = remember { mutableStateOf("") }
    val showCreateMenu = remember { mutableStateOf(false) }
    val showGroupDialog = remember { mutableStateOf(false) }
    val selectedGroupIds = remember { mutableStateOf(emptySet<String>()) }
    val query = searchQuery.value.trim()
    // The query is trimmed before matching, but the field still shows what was typed; matching
    // ignores case on the name or the tags text. For example, " ali " becomes "ali", which matches
    // a character named "Alice", and a blank query keeps every character.
    val filtered = characters.filter { query.isEmpty() || it.name.contains(query, true) || it.tags.contains(query, true) }
    // Only conversations with a character can be opened from here (its chat shows them).
    val listed: List<Any?> = conversations.filter { it.characterId != null }
    // The search row takes its natural height, and the list below takes all the remaining space.
    Column(modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(12.dp, 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("搜索角色") },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = { SearchClearButton(searchQuery) },
            )
            // This uses the same null check as the dialog at the bottom, so without a group-chat
            // callback neither the button nor the dialog appears.
            if (onCreateGroupChat != null) SelectGroupsButtonContent(selectedGroupIds, showGroupDialog)()
            // The Box gives the dropdown an anchor, so the create menu opens at the + button
            // rather than at the edge of the row.
            Box {
                IconButton(onClick = { showCreateMenu.value = true }) { Icon(Icons.Default.Add, "创建") }
                DropdownMenu(showCreateMenu.value, DismissCreateMenuAction(showCreateMenu)) {
                    CreateMenuContent(onCreateCharacter, onImportCharacter, onCreateStory, showCreateMenu, selectedGroupIds, showGroupDialog)
                }
            }
        }
        // weight(1f) lets the list fill the height under the search row and scroll by itself while
        // the search field stays in place.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The lambdas reduce each card to its id before calling up, and only edit forwards the
            // whole entity. The returned content is applied to this list's scope through (this),
            // so the cards come before the conversation header.
            CharacterListContent(
                filtered, creativePresetEnabledByCharacter, creativePresetAffectsPersonaByCharacter,
                { onSelectCharacter(it.id) }, onEditCharacter, { onDeleteCharacter(it.id) }, { onExportCharacter(it.id) },
                { onExportCharacterJson(it.id) }, { onExportCharacterPng(it.id) },
                { onDuplicateCharacter(it.id) }, { onNewConversation(it.id) }, { c, on -> onToggleCreativePreset(c.id, on) },
            )(this)
            // The header and its create-story button are always added, even when there are no
            // conversations.
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("对话与故事", Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                    CreateStoryButtonContent(onCreateStory)()
                }
            }
            // This gets the full characters list, not the filtered one, so a search never hides
            // the member names on group conversation cards.
            val conversationContent = ConversationItemContent(
                listed,
                onOpenConversation,
                { conv, title -> onRenameConversation(conv.id, title) },
                characters,
                onExportConversation,
                { onDeleteConversation(it.id) },
            )
            // The key and content-type lookups index into listed, so listed must be the same list
            // that ConversationItemContent reads. Conversation ids must be unique, because
            // LazyColumn rejects duplicate keys.
            items(
                listed.size,
                ItemKeyByIndex({ (it as ConversationEntity).id }, listed),
                ItemContentTypeByIndex({ ConversationContentType()(it as ConversationEntity) }, listed),
            ) { index -> conversationContent(this, index) }
        }
    }
    // The member list shows every character rather than the search result, so members can be
    // picked whatever the query is.
    if (showGroupDialog.value && onCreateGroupChat != null) {
        AlertDialog(
            onDismissRequest = CloseGroupDialogAction(showGroupDialog),
            confirmButton = { GroupChatButtonContent(onCreateGroupChat, characters, selectedGroupIds, showGroupDialog) },
            dismissButton = { GroupDialogCancelButton(showGroupDialog) },
            title = { Text("选择群聊成员") },
            text = {
                LazyColumn {
                    items(characters, key = CharacterIdSelector) { character ->
                        val checked = character.id in selectedGroupIds.value
                        Row(
                            Modifier.fillMaxWidth().clickable {
                                // A new Set is built each time so that the MutableState sees a
                                // changed value. For example, with {a} ticked, tapping b gives {a,
                                // b}, and tapping a then gives {b}.
                                selectedGroupIds.value = if (checked) selectedGroupIds.value - character.id else selectedGroupIds.value + character.id
                            },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The onCheckedChange is null, so the checkbox only displays the
                            // state, and the row's click does all the toggling.
                            Checkbox(checked, null)
                            Text(character.name)
                        }
                    }
                }
            },
        )
    }
}

/** One character card: avatar, name, description, the creative-preset chips and its menu. */
@Composable
internal fun CharacterListItem(
    character: CharacterCardEntity,
    creativePresetChip: Boolean,
    creativePresetAffectsPersonaChip: Boolean,
    onSelect: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onExport: () -> Unit,
    onExportJson: () -> Unit,
    onExportPng: () -> Unit,
    onDuplicate: () -> Unit,
    onNewConversation: () -> Unit,
    onToggleCreativePreset: (Boolean) -> Unit,
) {
    // Keyed on the id so that the menu flag resets when a reused slot shows a different character.
    val menuExpanded = remember(character.id) { mutableStateOf(false) }
    Surface(Modifier.fillMaxWidth().clickable(onClick = onSelect), shape = MaterialTheme.shapes.large, tonalElevation = 1.dp) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // With a blank avatar URL, the card shows a circle holding the glyph, or the name's
            // first character if the glyph is blank. For example, a blank glyph and the name
            // "Mina" give "M". If both are empty, the circle is empty.
            if (character.avatarUrl.isNotBlank()) {
                CharacterAvatar(character.avatarUrl, Modifier.size(48.dp))
            } else {
                Surface(Modifier.size(48.dp), shape = CircleShape, color = MaterialTheme.colorScheme.primaryContainer) {
                    Box(contentAlignment = Alignment.Center) { Text(character.avatarGlyph.ifBlank { character.name.take(1) }) }
                }
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                // The name is kept to one line and the description to two, both cut with an
                // ellipsis; a blank description takes no space.
                Text(character.name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (character.description.isNotBlank()) {
                    Text(character.description, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The chip sends the negated current value up, and its checked look comes only
                    // from the flag passed in, so it changes only after the caller updates its
                    // map.
                    FilterChip(creativePresetChip, { onToggleCreativePreset(!creativePresetChip) }, { Text("创作预设") })
                    // The persona label shows only when the preset is on and also marked as
                    // affecting the persona.
                    if (creativePresetChip && creativePresetAffectsPersonaChip) {
                        Text("影响人设", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
            Box {
                IconButton(onClick = { menuExpanded.value = true }) { Icon(Icons.Default.MoreVert, "更多") }
                // Every entry closes the menu before calling its callback; the shared entries come
                // first, then duplicate, then new conversation.
                DropdownMenu(menuExpanded.value, { menuExpanded.value = false }) {
                    CharacterListItemMenuContent(onExport, onExportJson, onExportPng, onEdit, onDelete, menuExpanded)(this)
                    DropdownMenuItem({ Text("复制") }, { menuExpanded.value = false; onDuplicate() })
                    DropdownMenuItem({ Text("新对话") }, { menuExpanded.value = false; onNewConversation() })
                }
            }
        }
    }
}

/** A conversation card: kind, title, members and time, with its menu. */
@Composable
internal fun ConversationCardContent(
    isGroup: Boolean,
    timeText: String,
    conv: ConversationEntity,
    participants: List<CharacterCardEntity>,
    isStory: Boolean,
    menuExpanded: MutableState<Boolean>,
    onRenameConversation: ((ConversationEntity, String) -> Unit)?,
    renameOpen: MutableState<Boolean>,
    onExportConversation: ((ConversationEntity, String) -> Unit)?,
    onDeleteConversation: (ConversationEntity) -> Unit,
) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.AutoMirrored.Filled.Chat, null, tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(conv.title, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The group check comes first, so a group conversation whose title starts with "故事："
            // is still labelled a group chat.
            val kind = when {
                // Member names are joined with "、", so with no resolved members the label is just
                // "群聊 · ".
                isGroup -> "群聊 · " + participants.joinToString("、", transform = CharacterNameLabel)
                isStory -> "故事"
                else -> "对话"
            }
            // This gives a single line such as "对话 · 5分钟前".
            Text("$kind · $timeText", style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        Box {
            IconButton(onClick = { menuExpanded.value = true }) { Icon(Icons.Default.MoreVert, "对话菜单") }
            DropdownMenu(menuExpanded.value, { menuExpanded.value = false }) {
                // These adapters ignore the id string the menu passes and act on conv directly; a
                // missing rename or export callback stays null.
                ConversationMenuContent(
                    onRenameConversation?.let { rename -> { _: String, title: String -> rename(conv, title) } },
                    menuExpanded,
                    renameOpen,
                    // The menu's flag picks Markdown (true) or plain text (false).
                    onExportConversation?.let { export -> { _: String, markdown: Boolean -> export(conv, if (markdown) "markdown" else "text") } },
                    conv,
                    { _: String -> onDeleteConversation(conv) },
                )(this)
            }
        }
    }
}

/** "刚刚", minutes, hours or days ago; older than a week gives the date. */
internal fun formatTimeAgo(time: Long, now: Long = System.currentTimeMillis()): String {
    // Integer division rounds down, and a time after now gives a negative count, which falls into
    // "刚刚". For example, 90 minutes gives "1小时前", and 3000 minutes gives 3000 / 1440 = 2, so
    // "2天前".
    val minutes = (now - time) / 60_000
    return when {
        minutes < 1 -> "刚刚"
        minutes < 60 -> "${minutes}分钟前"
        minutes < 24 * 60 -> "${minutes / 60}小时前"
        // The date branch starts at 7 × 24 × 60 = 10080 minutes and uses the device's default
        // locale and time zone.
        minutes < 7 * 24 * 60 -> "${minutes / (24 * 60)}天前"
        else -> SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(time))
    }
}

/** Closes the conversation menu and opens the rename dialog. */
internal class RenameMenuAction(
    private val menuExpanded: MutableState<Boolean>,
    private val renameOpen: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The menu is closed first, so the rename dialog opens with no dropdown left above it.
     */
    override fun invoke() {
        menuExpanded.value = false
        renameOpen.value = true
    }
}

/** Exports the conversation with the flag set (Markdown), then closes the menu. */
internal class ExportMarkdownMenuAction(
    private val onExportConversation: (String, Boolean) -> Unit,
    private val conversation: ConversationEntity,
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The true flag is the one ConversationCardContent maps to the "markdown" format.
     */
    override fun invoke() {
        menuExpanded.value = false
        onExportConversation(conversation.id, true)
    }
}

/** Exports the conversation with the flag cleared (JSON), then closes the menu. */
internal class ExportJsonMenuAction(
    private val onExportConversation: (String, Boolean) -> Unit,
    private val conversation: ConversationEntity,
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The false flag is the one ConversationCardContent maps to the "text" format.
     */
    override fun invoke() {
        menuExpanded.value = false
        onExportConversation(conversation.id, false)
    }
}

/**
 * Closes the conversation menu, then asks for the conversation to be deleted by its id.
 */
internal class DeleteMenuAction(
    private val onDeleteConversation: (String) -> Unit,
    private val conversation: ConversationEntity,
    private val menuExpanded: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        onDeleteConversation(conversation.id)
    }
}

/** Content of the "select group members" button. */
internal val selectGroupsButtonLabel: @Composable RowScope.() -> Unit = { Text("群聊") }

/** Content of the "create story" button. */
internal val createStoryButtonLabel: @Composable RowScope.() -> Unit = { Text("创建故事") }

/** The texts and icons of the list's menus and rename buttons. */
internal object CharacterListLabels {
    /**
     * Each entry is one shared lambda instance held by the object, so every menu and dialog uses
     * the same value instead of building a new one.
     */
    val conversationRenameText: @Composable () -> Unit = { Text("重命名") }
    val conversationExportMarkdownText: @Composable () -> Unit = { Text("导出为 Markdown") }
    val conversationExportJsonText: @Composable () -> Unit = { Text("导出为 JSON") }
    val conversationDeleteText: @Composable () -> Unit = { Text("删除") }
    val renameSaveText: @Composable RowScope.() -> Unit = { Text("保存") }
    val renameCancelText: @Composable RowScope.() -> Unit = { Text("取消") }
    val cardShareText: @Composable () -> Unit = { Text("分享") }
    val cardShareIcon: @Composable () -> Unit = { Icon(Icons.Default.Share, null) }
    val cardExportJsonText: @Composable () -> Unit = { Text("导出 JSON") }
    val cardExportJsonIcon: @Composable () -> Unit = { Icon(Icons.Default.Code, null) }
    val cardExportPngText: @Composable () -> Unit = { Text("导出 PNG 卡片") }
    val cardExportPngIcon: @Composable () -> Unit = { Icon(Icons.Default.Image, null) }
    val cardEditText: @Composable () -> Unit = { Text("编辑") }
    val cardDeleteText: @Composable () -> Unit = { Text("删除") }
}
