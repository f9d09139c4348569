/*
 * Lays out every workspace setting as one lazy list of sections. Drafts of the text forms are kept
 * locally and sent only when a save or add button is tapped. Choices such as theme, model or card
 * style go out at once through callbacks. Provider cards are keyed by provider id and each keeps
 * its own edits and outcome texts. The memory list is appended after the sections, and memory
 * events show as snackbars at the bottom.
 */
package com.dradedex.app.ui.settings

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dradedex.app.ArchiveMemoryAction
import com.dradedex.app.TogglePinnedAction
import com.dradedex.app.UpdateMemoryAction
import com.dradedex.app.data.db.entity.MemoryEntryEntity
import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.data.remote.ProviderAccountInfo
import com.dradedex.app.kbSummarizerModel
import com.dradedex.app.showWebSearchMessage
import com.dradedex.app.ui.chat.ChatScreenSnackbarCollector
import com.dradedex.app.ui.chat.ChoiceChips
import com.dradedex.app.ui.chat.WorkspaceNotice
import com.dradedex.app.ui.theme.ThemeMode
import com.dradedex.app.viewmodel.ChatViewModel
import com.dradedex.app.viewmodel.MemoryUiState
import com.dradedex.app.viewmodel.MemoryViewModel
import com.dradedex.app.viewmodel.SettingsUiState
import com.dradedex.app.viewmodel.SettingsViewModel
import kotlinx.coroutines.flow.SharedFlow

/**
 * The workspace's settings on one page: its messages, appearance, the API settings, models and
 * providers, web search, persona, the characters' preset and relationship, storage and the memory
 * bank. The view models supply the provider cards' and memory rows' own actions.
 */
@Composable
fun SettingsScreen(
    state: SettingsUiState,
    onToggleDarkMode: () -> Unit,
    onSetThemeMode: (ThemeMode) -> Unit,
    onResetAll: () -> Unit,
    onClearImportError: () -> Unit,
    onClearExportMessage: () -> Unit,
    onClearModelListError: () -> Unit,
    onUpdateApiSettings: (String, String, String) -> Unit,
    onExportBackup: () -> Unit,
    onPickBackground: () -> Unit,
    onTestApiConnection: () -> Unit,
    onUpdateWebSearchSettings: (String, String, Boolean) -> Unit,
    onToggleWebSearch: () -> Unit,
    onClearWebSearchMessage: () -> Unit,
    onTestWebSearch: (String, String, (String) -> Unit) -> Unit,
    webSearchEnabled: Boolean,
    savedModels: List<SavedModelEntity>,
    modelList: List<String>,
    providerModels: Map<Long, List<String>>,
    onSelectedModelChange: (String) -> Unit,
    onFetchModels: (SavedModelEntity, (String?) -> Unit) -> Unit,
    onAddModel: (String, String, String) -> Unit,
    onAddModelSilently: (Long, String, String) -> Unit,
    onDeleteModel: (Long) -> Unit,
    onSubscribeProviderModel: (Long, String) -> Unit,
    onUnsubscribeProviderModel: (Long, String) -> Unit,
    onSetImageModel: (Long, String) -> Unit,
    onSetKbSummarizerModel: (String) -> Unit,
    onRefreshProviderModels: (Long) -> Unit,
    onClearConnectionMessage: () -> Unit,
    imageProviderId: Long,
    imageModelName: String,
    backgroundIntensity: String,
    onUpdateBackgroundIntensity: (String) -> Unit,
    onUpdateBackgroundFilterStrength: (Float) -> Unit,
    onUpdateChatCardStyle: (String) -> Unit,
    onUpdateCharacterCreativePresetBinding: (String, Boolean) -> Unit,
    personaEnabled: Boolean,
    personaPrompt: String,
    onUpdatePersona: (Boolean, String) -> Unit,
    storageSummary: String,
    storageBreakdown: Map<String, Long>,
    memoryState: MemoryUiState,
    memoryEvents: SharedFlow<String>,
    onSearchMemory: (String) -> Unit,
    onLoadAnchorContext: (String) -> Unit,
    onExportMemoryToKnowledgeBook: (MemoryEntryEntity) -> Unit,
    onExportMemory: () -> Unit,
    onImportMemory: () -> Unit,
    chatViewModel: ChatViewModel,
    settingsViewModel: SettingsViewModel,
    memoryViewModel: MemoryViewModel,
) {
    // The chat state supplies the workspace notices, the favorite models per provider and the
    // character list.
    val chatState by chatViewModel.uiState.collectAsState()
    val workspace = chatState.workspace
    val snackbarHostState = remember { SnackbarHostState() }
    // Memory events become snackbars, and collection restarts if another flow is passed.
    LaunchedEffect(memoryEvents) { memoryEvents.collect(ChatScreenSnackbarCollector(snackbarHostState)) }
    val clipboardManager = LocalClipboardManager.current
    // Read only for the initial card style below.
    val prefs = LocalContext.current.getSharedPreferences("hana_prefs", Context.MODE_PRIVATE)
    // The drafts of the page's forms: API (URL, key, model), new provider (name, key, URL),
    // search (URL, key), persona and a model name to add.
    val drafts = remember {
        // Remembered without keys, so each draft starts from the state on first composition only.
        // Fields and buttons read drafts by index, so inserting an entry shifts every later index,
        // including the manual model name at 9.
        listOf(state.apiBaseUrl, state.apiKey, state.selectedModel, "", "", "", state.searchProviderBaseUrl, state.searchProviderApiKey, personaPrompt, "")
            .map { mutableStateOf(it) }
    }
    // The independent search switch stays local until the search save sends it.
    val searchIndependent = remember { mutableStateOf(state.searchIndependentMode) }
    val summarizer = remember { mutableStateOf(chatViewModel.kbSummarizerModel()) }
    // When the key is not stored yet, the style starts as "标准".
    val cardStyle = remember { mutableStateOf(prefs.getString("chat_card_style", "标准")) }
    // Kept at screen level so an open memory edit survives its row scrolling out of the list.
    val editingItem = remember { mutableStateOf<MemoryEntryEntity?>(null) }
    val editingContent = remember { mutableStateOf("") }
    val editingType = remember { mutableStateOf("") }

    // A single-line field bound both ways to drafts[index].
    @Composable
    fun field(index: Int, label: String) =
        OutlinedTextField(drafts[index].value, { drafts[index].value = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text(label) })

    // A label that takes the remaining width, followed by the switch.
    @Composable
    fun switch(label: String, on: Boolean, onChange: (Boolean) -> Unit) = Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(on, onChange)
    }

    // Each section is a single lazy item, so its title and all its controls compose and scroll as
    // one unit.
    fun LazyListScope.section(title: String, content: @Composable () -> Unit) = item {
        Column(Modifier.padding(vertical = 6.dp), Arrangement.spacedBy(4.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }

    Box {
        LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            // All five notices share the first item, each with its own clear callback.
            item {
                WorkspaceNotice(workspace.importError, onClearImportError)
                WorkspaceNotice(workspace.exportMessage, onClearExportMessage)
                WorkspaceNotice(workspace.modelListError, onClearModelListError)
                WorkspaceNotice(workspace.connectionMessage, onClearConnectionMessage)
                WorkspaceNotice(workspace.webSearchMessage, onClearWebSearchMessage)
            }
            section("外观") {
                // Theme entries use their names as both label and key, so valueOf turns the tapped
                // key back into the enum.
                ChoiceChips(ThemeMode.entries.map { it.name to it.name }, state.themeMode.name) { onSetThemeMode(ThemeMode.valueOf(it)) }
                TextButton(onToggleDarkMode) { Text("切换深色模式") }
                ChoiceChips(listOf("柔和" to "soft", "适中" to "medium", "强烈" to "strong"), backgroundIntensity, onUpdateBackgroundIntensity)
                // The position is derived from the intensity: "strong" gives 1, "medium" 0.6 and
                // any other value 0.2. Dragging sends the new fraction to the filter strength
                // callback.
                Slider(if (backgroundIntensity == "strong") 1f else if (backgroundIntensity == "medium") 0.6f else 0.2f, onUpdateBackgroundFilterStrength)
                // The local value is set before the callback, so the chosen chip shows at once.
                ChoiceChips(listOf("标准气泡" to "标准", "宽气泡" to "宽"), cardStyle.value) {
                    cardStyle.value = it
                    onUpdateChatCardStyle(it)
                }
                TextButton(onPickBackground) { Text("选择聊天背景") }
            }
            section("API") {
                field(0, "接口地址")
                field(1, "API Key")
                field(2, "模型")
                Row {
                    // Sends the URL, key and model drafts together.
                    TextButton({ onUpdateApiSettings(drafts[0].value, drafts[1].value, drafts[2].value) }) { Text("保存") }
                    TextButton(onTestApiConnection) { Text("测试连接") }
                }
            }
            section("模型") {
                ChoiceChips(modelList.map { it to it }, state.selectedModel, onSelectedModelChange)
                Text("知识库摘要模型")
                // Offers the same model list as the chat model, but the selection is kept locally
                // and saved through its own callback.
                ChoiceChips(modelList.map { it to it }, summarizer.value) {
                    summarizer.value = it
                    onSetKbSummarizerModel(it)
                }
                Text("生图模型：${imageModelName.ifBlank { "未设置" }}")
            }
            section("服务商") {
                field(3, "名称")
                field(4, "API Key")
                field(5, "接口地址")
                // Sends name, key and URL in that order, then empties those three drafts for the
                // next provider.
                TextButton({
                    onAddModel(drafts[3].value, drafts[4].value, drafts[5].value)
                    (3..5).forEach { drafts[it].value = "" }
                }) { Text("添加服务商") }
            }
            // One lazy item per provider, keyed by its id, so remembered edits and results stay
            // with that provider when the list changes.
            savedModels.forEach { provider ->
                item(provider.id) {
                    // Initialised from the provider when its item first composes, and passed on in
                    // the order name, URL, key.
                    val edits = remember { listOf(provider.name, provider.baseUrl, provider.apiKey).map { mutableStateOf(it) } }
                    val testResult = remember { mutableStateOf<String?>(null) }
                    val accountInfo = remember { mutableStateOf<ProviderAccountInfo?>(null) }
                    val accountError = remember { mutableStateOf<String?>(null) }
                    // A provider without fetched models gets an empty list. Each name serves as
                    // both label and key.
                    val models = providerModels[provider.id].orEmpty().map { it to it }
                    // Names of this provider's models marked as favorite in the chat state decide
                    // which chips are selected.
                    val favorites = chatState.models.filter { it.providerId == provider.id && it.isFavorite }.map { it.name }
                    Card(Modifier.padding(vertical = 4.dp)) {
                        // The model pick lambda drops its first argument and changes the chat
                        // model by name only.
                        ProviderCardContent(
                            provider.isActive, provider, detectNativeWebSearchSupport(state.selectedModel, provider.name, provider.baseUrl),
                            edits[0], edits[1], edits[2], settingsViewModel::updateProvider, settingsViewModel::testProvider, onFetchModels,
                            settingsViewModel::queryAccount, { onDeleteModel(it.id) }, testResult, accountInfo, accountError, state,
                            { _, model -> onSelectedModelChange(model) }, clipboardManager,
                        )
                        Column(Modifier.padding(horizontal = 18.dp)) {
                            // Nulls are dropped, so only the outcomes present show. A balance of
                            // 12.5 with currency CNY reads "余额：12.5 CNY".
                            listOfNotNull(testResult.value, accountInfo.value?.let { "余额：${it.balance} ${it.currency}" }, accountError.value).forEach { Text(it) }
                            Text("订阅的模型（选中即收藏）")
                            Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) {
                                models.forEach { (name) ->
                                    val subscribed = name in favorites
                                    // A tap on a selected chip unsubscribes and a tap on any other
                                    // subscribes, each with this provider's id and the model name.
                                    FilterChip(subscribed, { (if (subscribed) onUnsubscribeProviderModel else onSubscribeProviderModel)(provider.id, name) }, { Text(name) })
                                }
                            }
                            Text("生图模型")
                            // Only the provider whose id equals imageProviderId shows a selected
                            // image model. Every other card passes null.
                            ChoiceChips(models, imageModelName.takeIf { provider.id == imageProviderId }) { onSetImageModel(provider.id, it) }
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(drafts[9].value, { drafts[9].value = it }, Modifier.weight(1f), singleLine = true, label = { Text("手动添加模型") })
                                TextButton({ onAddModelSilently(provider.id, drafts[9].value, drafts[9].value) }) { Text("添加") }
                                TextButton({ onRefreshProviderModels(provider.id) }) { Text("刷新") }
                            }
                        }
                    }
                }
            }
            section("联网搜索") {
                // The switch's new value is ignored; the callback only toggles.
                switch("对话时联网搜索", webSearchEnabled) { onToggleWebSearch() }
                field(6, "搜索服务地址")
                field(7, "搜索服务 Key")
                // Only the local value changes here, until the search save sends it along with
                // both drafts.
                switch("独立搜索模式", searchIndependent.value) { searchIndependent.value = it }
                Row {
                    TextButton({ onUpdateWebSearchSettings(drafts[6].value, drafts[7].value, searchIndependent.value) }) { Text("保存") }
                    // Test outcomes are shown through the chat view model's web search message.
                    TextButton({ onTestWebSearch(drafts[6].value, drafts[7].value, chatViewModel::showWebSearchMessage) }) { Text("测试搜索") }
                }
            }
            section("用户人设") {
                // Flipping the switch saves at once, together with the current persona draft.
                switch("启用人设", personaEnabled) { onUpdatePersona(it, drafts[8].value) }
                OutlinedTextField(drafts[8].value, { drafts[8].value = it }, Modifier.fillMaxWidth(), minLines = 3)
                TextButton({ onUpdatePersona(personaEnabled, drafts[8].value) }) { Text("保存人设") }
            }
            section("角色：关系与创作预设") {
                chatState.characters.forEach { character ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton({ onLoadAnchorContext(character.id) }, Modifier.weight(1f)) { Text(character.name) }
                        // A character missing from the map counts as off.
                        Switch(state.characterCreativePresetEnabled[character.id] == true, { onUpdateCharacterCreativePresetBinding(character.id, it) })
                    }
                }
            }
            section("存储与备份") {
                Text(storageSummary)
                // Integer division rounds down, so 1536 bytes shows as 1 KB and anything under
                // 1024 as 0 KB.
                storageBreakdown.forEach { (name, bytes) -> Text("$name：${bytes / 1024} KB") }
                Row {
                    TextButton(onExportBackup) { Text("导出备份") }
                    TextButton(onResetAll) { Text("重置全部设置") }
                }
            }
            section("记忆库") {
                Row {
                    TextButton(onExportMemory) { Text("导出记忆库") }
                    TextButton(onImportMemory) { Text("导入记忆库") }
                }
                Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) {
                    // Entries of type "knowledge" get no chip. Each other entry can be sent to the
                    // knowledge book by its chip.
                    memoryState.items.filter { it.type != "knowledge" }.forEach { AssistChip({ onExportMemoryToKnowledgeBook(it) }, { Text("存入知识库：${it.title}") }) }
                }
            }
            // MemoryListContent returns a LazyListScope extension. Calling it with this adds the
            // memory header and rows as items of this same list, after the sections, sharing the
            // screen-level edit states.
            MemoryListContent(
                onSearchMemory, UpdateMemoryAction(memoryViewModel), memoryState, TogglePinnedAction(memoryViewModel),
                ArchiveMemoryAction(memoryViewModel), editingItem, editingContent, editingType,
            )(this)
        }
        // Snackbars sit at the bottom over the list.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter))
    }
}
