/*
 * Builds the main chat workspace: a modal drawer with the conversation sidebar and tools, a top
 * bar that stacks the workspace notices, and a body that is either the memory tools panel or the
 * chat and image body. ChatScreenWithDrawer holds the screen-level state (the drawer, the network
 * banner, title editing and a pending image save). It adapts view-model methods and callbacks into
 * the long positional argument lists of the helpers it calls. ChatScreen draws the message list,
 * chips, model switch and input bar; it appends the streaming reply as an extra message and
 * scrolls to the end as content grows. The rest of the file is smaller pieces used by these
 * screens: the model picker sheet, the network banner, the notices, the memory panel, the image
 * settings and a chip row.
 */
package com.dradedex.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dradedex.app.*
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.MemoryEntryEntity
import com.dradedex.app.data.db.entity.ModelInfo
import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.manager.BackgroundTarget
import com.dradedex.app.ui.sidebar.ConversationSidebar
import com.dradedex.app.viewmodel.ChatUiState
import com.dradedex.app.viewmodel.ChatViewModel
import com.dradedex.app.viewmodel.ImageConversationItem
import com.dradedex.app.viewmodel.ImageGenerationUiState
import com.dradedex.app.viewmodel.ImageGenerationViewModel
import java.io.File
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * The workspace's chat tab: the conversation drawer (with the knowledge-book tools, and the image
 * parameters in image mode), the top bar, the workspace's messages and the chat or image body.
 * The view models supply what the arguments don't: input, attachments, speech and the models.
 */
@Composable
fun ChatScreenWithDrawer(
    uiState: ChatUiState,
    onSend: (String) -> Unit,
    onClearChat: () -> Unit,
    onSelectConversation: (String) -> Unit,
    onRegenerate: (ChatMessageEntity) -> Unit,
    onNewConversation: () -> Unit,
    onEdit: (ChatMessageEntity, String) -> Unit,
    onDelete: (ChatMessageEntity) -> Unit,
    onArchiveConversation: (String, Boolean) -> Unit,
    onDeleteConversation: (String) -> Unit,
    onSummarize: () -> Unit,
    onEditAssistantMessage: (ChatMessageEntity, String) -> Unit,
    onCreateBranch: (ChatMessageEntity) -> Unit,
    onUpdateMemory: (MemoryEntryEntity, String) -> Unit,
    onMergeMemories: (List<MemoryEntryEntity>) -> Unit,
    onSplitMemory: (MemoryEntryEntity) -> Unit,
    onUpdateKnowledgeBook: (MemoryEntryEntity, String) -> Unit,
    onExportConversation: (String) -> Unit,
    onClearImportError: () -> Unit,
    onClearExportMessage: () -> Unit,
    onCreateCoreMemory: (String, String) -> Unit,
    onDeleteKnowledgeBook: (MemoryEntryEntity) -> Unit,
    onClearMemoryMessage: () -> Unit,
    onQueryKnowledgeBook: (String) -> Unit,
    onUpdateCoreMemoryCard: (MemoryEntryEntity, String) -> Unit,
    onDeleteCoreMemoryCard: (MemoryEntryEntity) -> Unit,
    backgroundIntensity: String,
    onConvertMemoryCardToDirectory: (MemoryEntryEntity) -> Unit,
    onSkipVersion: (String) -> Unit,
    scrollTrigger: SharedFlow<Unit>,
    errorFlow: SharedFlow<String>,
    personaEnabled: Boolean,
    onClearUpdateState: () -> Unit,
    onPickBackground: () -> Unit,
    onOpenBackgroundLibrary: () -> Unit,
    onClearBackground: () -> Unit,
    imageModeEnabled: Boolean,
    onToggleImageMode: () -> Unit,
    imageUiState: ImageGenerationUiState,
    imageEvents: SharedFlow<String>,
    onCreateImageSettings: (String) -> Unit,
    onUpdateImageSettings: (String) -> Unit,
    onDeleteImageSettings: (String) -> Unit,
    onSelectImageSettings: (String) -> Unit,
    onSetDefaultImageGenerationMode: (String) -> Unit,
    onSetDefaultImageTemplate: (String) -> Unit,
    onSetDefaultExpectedProfile: (String) -> Unit,
    onRefreshImageModels: () -> Unit,
    onCancelImageGeneration: () -> Unit,
    onClearImageResult: () -> Unit,
    onGenerateImage: (String) -> Unit,
    onSetDefaultQualityProfile: (String) -> Unit,
    onSetDefaultImageGenerationAdapter: (String) -> Unit,
    chatViewModel: ChatViewModel,
    imageViewModel: ImageGenerationViewModel,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // The banner state starts as Connected, so nothing shows until the callback reports another
    // state. dismissedNetwork holds the state the user closed, which NetworkStatusNotification
    // compares against.
    val network = remember { mutableStateOf(NetworkBannerState.Connected) }
    val dismissedNetwork = remember { mutableStateOf<NetworkBannerState?>(null) }
    val wasDisconnected = remember { mutableStateOf(false) }
    // The default-network callback is registered once per context. The returned
    // NetworkCallbackDisposable is what runs when this effect leaves the composition or the
    // context changes.
    DisposableEffect(context) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val callback = NetworkBannerCallback(scope, wasDisconnected, network)
        connectivity.registerDefaultNetworkCallback(callback)
        NetworkCallbackDisposable(connectivity, callback)
    }
    val isEditingTitle = remember { mutableStateOf(false) }
    val titleDraft = remember { mutableStateOf("") }
    val topBarMenu = remember { mutableStateOf(false) }
    val showMemoryTools = remember { mutableStateOf(false) }
    // current is null when nothing is selected or the selected id is not in the list, which hides
    // the conversation buttons in the drawer.
    val current = uiState.conversations.firstOrNull { it.id == uiState.selectedConversationId }
    // Ids are split on commas without trimming, and ids with no matching character are dropped;
    // the stored order is kept.
    val participants = current?.participantCharacterIds.orEmpty().split(',').mapNotNull { id -> uiState.characters.firstOrNull { it.id == id } }
    // The image to save waits here while the document picker is open.
    val pendingSave = remember { mutableStateOf<String?>(null) }
    // The pending path is read and cleared before copying, so a cancelled picker (null uri) just
    // clears it. The file's bytes are copied into the chosen document, and a null output stream
    // copies nothing.
    val saveLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("image/png")) { uri ->
        val path = pendingSave.value
        pendingSave.value = null
        if (uri != null && path != null) context.contentResolver.openOutputStream(uri)?.use { out -> File(path).inputStream().use { it.copyTo(out) } }
    }
    // The path is stored before the picker opens, and the file name is offered as the suggested
    // title. A second call before the result comes back replaces the path.
    val saveImage: (String) -> Unit = { path ->
        pendingSave.value = path
        saveLauncher.launch(File(path).name)
    }
    // Only the prompt and the negative prompt are copied back into the image editor.
    val reusePrompt: (ImageConversationItem) -> Unit = {
        imageViewModel.updatePrompt(it.prompt)
        imageViewModel.updateNegativePrompt(it.negativePrompt)
    }
    ModalNavigationDrawer(
        drawerContent = {
            ModalDrawerSheet {
                // Selecting a conversation and starting a new one go through helpers that receive
                // the drawer state. Unarchiving reuses onArchiveConversation with false.
                ConversationSidebar(
                    uiState.conversations, uiState.favs, uiState.selectedConversationId, SelectConversationClick(onSelectConversation, scope, drawerState),
                    chatViewModel::renameConversation, onDeleteConversation, chatViewModel::toggleConversationPinned,
                    { onArchiveConversation(it, false) }, onArchiveConversation,
                ) {
                    // The tool buttons scroll sideways instead of wrapping when they do not fit.
                    Row(Modifier.horizontalScroll(rememberScrollState())) {
                        TextButton(NewConversationClick(onNewConversation, scope, drawerState)) { Text("新对话") }
                        // The panel flag is set first, and the drawer is closed in a coroutine
                        // because close() suspends.
                        TextButton({
                            showMemoryTools.value = true
                            scope.launch { drawerState.close() }
                        }) { Text("知识库与记忆") }
                        // These actions need a selected conversation. A branch is made from the
                        // last message, so an empty chat does nothing.
                        if (current != null) {
                            TextButton(onSummarize) { Text("总结") }
                            TextButton({ uiState.messages.lastOrNull()?.let(onCreateBranch) }) { Text("建立分支") }
                            TextButton({ onExportConversation(current.id) }) { Text("导出 Markdown") }
                            TextButton(onClearChat) { Text("清空消息") }
                        }
                    }
                    // The image presets and parameters appear in the drawer only in image mode.
                    if (imageModeEnabled) {
                        ImageSettingsSection(
                            imageUiState, imageViewModel, onCreateImageSettings, onUpdateImageSettings, onDeleteImageSettings, onSelectImageSettings,
                            onSetDefaultImageGenerationMode, onSetDefaultImageTemplate, onRefreshImageModels, onSetDefaultQualityProfile,
                            onSetDefaultImageGenerationAdapter,
                        )
                    }
                }
            }
        },
        drawerState = drawerState,
    ) {
        // The top bar stacks the title bar and then up to five notices; each one hides itself
        // while its text is null or blank.
        Scaffold(
            topBar = {
                Column {
                    ChatScreenWithDrawerContent(
                        imageModeEnabled, participants, current, scope, drawerState, isEditingTitle, titleDraft, topBarMenu,
                        chatViewModel::togglePersona, onClearBackground, personaEnabled, chatViewModel::renameConversation,
                        onToggleImageMode, onOpenBackgroundLibrary, onPickBackground,
                    )
                    WorkspaceNotice(uiState.workspace.importError, onClearImportError)
                    WorkspaceNotice(uiState.workspace.exportMessage, onClearExportMessage)
                    WorkspaceNotice(uiState.workspace.memoryMessage, onClearMemoryMessage)
                    if (imageModeEnabled) WorkspaceNotice(imageUiState.message, onClearImageResult)
                    // The skip action captures this version string, so skipping applies to the
                    // version the notice showed.
                    uiState.workspace.updateVersion?.let { version ->
                        WorkspaceNotice("新版本 $version 可用", onClearUpdateState, "跳过此版本" to { onSkipVersion(version) })
                    }
                }
            },
        ) { innerPadding ->
            // The knowledge-book tools take the body's place while they are open.
            if (showMemoryTools.value) {
                // The panel's close lambda only clears the flag, which brings the chat body back.
                MemoryToolsPanel(
                    uiState, onQueryKnowledgeBook, onCreateCoreMemory, onUpdateMemory, onUpdateKnowledgeBook, onUpdateCoreMemoryCard, onDeleteKnowledgeBook,
                    onDeleteCoreMemoryCard, onSplitMemory, onMergeMemories, onConvertMemoryCardToDirectory, onClearMemoryMessage, Modifier.padding(innerPadding),
                ) { showMemoryTools.value = false }
            } else ChatScreenWithDrawerBody(
                network.value, dismissedNetwork, imageModeEnabled, imageUiState, imageEvents,
                imageViewModel::updatePrompt, imageViewModel::updateSamplerName, onSetDefaultExpectedProfile, imageViewModel::updateNSamples,
                imageViewModel::updateNegativePrompt, { uris: List<Uri> -> uris.forEach { imageViewModel.addGallerySource(it.toString()) } },
                imageViewModel::removeGallerySource, { imageUiState.gallerySources.forEach(imageViewModel::removeGallerySource) },
                { onGenerateImage(imageUiState.prompt) }, onCancelImageGeneration, saveImage, reusePrompt,
                { item, path ->
                    reusePrompt(item)
                    // A generated image's file is turned into a file uri string and added as a
                    // gallery source, after its prompts have been reused.
                    imageViewModel.addGallerySource(Uri.fromFile(File(path)).toString())
                },
                uiState, chatViewModel::updateInput, { onSend(uiState.input) }, onSend, onDelete, onRegenerate,
                { message, text -> if (message.role == "assistant") onEditAssistantMessage(message, text) else onEdit(message, text) },
                chatViewModel::editMessageToInput, chatViewModel::retryMessage,
                chatViewModel::persistImageAttachment, chatViewModel::persistFileAttachment, chatViewModel::persistCameraAttachment,
                // The chat view model keeps no handle on a running reply, so this form offers no stop.
                saveImage, null, { uiState.messages.lastOrNull { it.role == "user" }?.let(chatViewModel::retryMessage) },
                chatViewModel::updateGenerationSettings, chatViewModel::updateSystemPrompt, chatViewModel::toggleWebSearch,
                chatViewModel::toggleMessageFavorite, backgroundIntensity,
                { model -> uiState.savedModels.firstOrNull { it.id == model.providerId }?.let { chatViewModel.switchProviderAndModel(it, model.name) } },
                chatViewModel::toggleFavoriteModel, scrollTrigger, errorFlow,
                chatViewModel::sendMessage, uiState.voice.isListening, chatViewModel::toggleSpeechInput, chatViewModel::stopAudioPlayback,
            )(innerPadding)
        }
    }
}

/**
 * The main chat: its background, the messages with the streamed reply, web search, quick
 * phrases, the model switch and the input bar. Errors show as snackbars.
 */
@Composable
fun ChatScreen(
    uiState: ChatUiState,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onSendText: (String) -> Unit,
    onDeleteMessage: (ChatMessageEntity) -> Unit,
    onRegenerateMessage: (ChatMessageEntity) -> Unit,
    onEditMessage: (ChatMessageEntity, String) -> Unit,
    onEditMessageToInput: (ChatMessageEntity) -> Unit,
    onRetryFromMessage: (ChatMessageEntity) -> Unit,
    onPersistImageAttachment: (Uri, (ChatAttachment) -> Unit) -> Unit,
    onPersistFileAttachment: (Uri, (ChatAttachment) -> Unit) -> Unit,
    onPersistCameraAttachment: (Bitmap, (ChatAttachment) -> Unit) -> Unit,
    onSaveAttachmentImage: (String) -> Unit,
    onStopGeneration: (() -> Unit)?,
    onRetryLastUserMessage: () -> Unit,
    onUpdateConversationParameters: (String, Float, Float, Int, Int) -> Unit,
    onUpdateSystemPrompt: (String) -> Unit,
    onToggleWebSearch: () -> Unit,
    onToggleFavorite: (ChatMessageEntity) -> Unit,
    backgroundIntensity: String,
    onSelectModel: (ModelInfo) -> Unit,
    onToggleModelFavorite: (String) -> Unit,
    scrollTrigger: SharedFlow<Unit>,
    errorFlow: SharedFlow<String>,
    modifier: Modifier = Modifier,
    onSendWithAttachments: ((List<ChatAttachment>) -> Unit)?,
    isSpeechActive: Boolean,
    onToggleSpeech: () -> Unit,
    onStopAudio: () -> Unit,
) {
    // The snackbar host state is remembered, so errors collected below keep showing across
    // recompositions.
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // Inner thoughts are shown by default; the chip below toggles them for this screen only.
    val showInnerThought = remember { mutableStateOf(true) }
    val showModelPicker = remember { mutableStateOf(false) }
    val context = LocalContext.current
    // The workspace settings' bubble style: "宽" lets bubbles use more of the width.
    val wide = remember { context.getSharedPreferences("hana_prefs", 0).getString("chat_card_style", "") == "宽" }
    // The streaming reply is kept only when it belongs to the selected conversation, so a reply
    // running in another conversation never appears here.
    val conversation = uiState.conversations.firstOrNull { it.id == uiState.selectedConversationId }
    val streaming = uiState.streamingAssistant?.takeIf { it.conversationId == uiState.selectedConversationId }
    // The streamed reply is added as a stand-alone assistant message with id Long.MIN_VALUE, and
    // the list checks that id to draw it as the live reply.
    val messages = uiState.messages + listOfNotNull(streaming?.let {
        ChatMessageEntity(id = Long.MIN_VALUE, conversationId = it.conversationId, role = "assistant", text = it.content, completionStatus = "streaming")
    })
    // Characters without an avatar URL are left out of the map, and the map is rebuilt only when
    // the characters list changes.
    val avatars = remember(uiState.characters) { uiState.characters.filter { it.avatarUrl.isNotBlank() }.associate { it.id to it.avatarUrl } }
    // A conversation with no model, or a blank one, falls back to the globally selected model.
    val model = conversation?.model.orEmpty().ifBlank { uiState.selectedModel }
    // Errors are collected while this screen is shown, and collection restarts if a different flow
    // instance is passed.
    LaunchedEffect(errorFlow) { errorFlow.collect(ChatScreenSnackbarCollector(snackbarHostState)) }
    // New messages and the growing reply keep the newest line in view, as does a scroll request.
    val autoScroll = ChatScreenAutoScroll(messages, listState, messages.lastIndex.coerceAtLeast(0))
    // Keyed on the message count and the streamed length, so each new message and each growth of
    // the reply triggers a scroll.
    LaunchedEffect(messages.size, streaming?.content?.length) { autoScroll.emit(Unit) }
    LaunchedEffect(scrollTrigger, autoScroll) { scrollTrigger.collect(autoScroll) }
    Box(modifier.fillMaxSize()) {
        // The background is looked up by the enum name of MainChat; with no assignment, the layer
        // draws nothing.
        ChatBackgroundLayer(uiState.backgrounds.assignments[BackgroundTarget.MainChat.name], backgroundIntensity)
        Column {
            BoxWithConstraints(Modifier.weight(1f)) {
                // For example, on a 400 dp wide area, bubbles may be 312 dp wide, or 360 dp with
                // the wide style.
                val maxBubbleWidth = maxWidth * if (wide) 0.9f else 0.78f
                LazyColumn(Modifier.fillMaxSize().padding(horizontal = 12.dp), listState) {
                    // Every item uses one fixed content type, and keys come from
                    // ChatScreenMessageKey applied to each message.
                    items(messages.size, { ChatScreenMessageKey(messages[it]) }, ChatScreenFixedItemType) { index ->
                        val message = messages[index]
                        FadeInMessage(
                            ChatScreenMessageBubbleContent(
                                message, message.id == Long.MIN_VALUE, uiState, maxBubbleWidth, onDeleteMessage, onRegenerateMessage, onEditMessage,
                                onEditMessageToInput, onRetryFromMessage, onSaveAttachmentImage, onRetryLastUserMessage, onToggleFavorite, avatars,
                                snackbarHostState, showInnerThought,
                            ),
                        )
                    }
                }
            }
            // The chips scroll sideways; the stop chip appears only while sending and when a stop
            // callback was given.
            Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp), Arrangement.spacedBy(6.dp)) {
                FilterChip(uiState.webSearchEnabled, onToggleWebSearch, { Text("联网搜索") })
                FilterChip(showInnerThought.value, { showInnerThought.value = !showInnerThought.value }, { Text("内心想法") })
                if (uiState.isSending && onStopGeneration != null) AssistChip(onStopGeneration, { Text("停止生成") })
                // Each quick phrase is sent directly as a message, without going through the input
                // field.
                uiState.quickPhrases.forEach { phrase -> AssistChip({ onSendText(phrase) }, { Text(phrase) }) }
            }
            // Tapping the model label opens the same picker as the input bar's model button.
            Box(Modifier.clickable { showModelPicker.value = true }) { ModelSwitchContent(model)() }
            // The ninth argument appends the conversation character's name to the current input
            // with no separator, and does nothing when the conversation has no character.
            ChatInputBar(
                uiState.input, onInputChange, onSend, onSend, onStopAudio, uiState.isSending, isSpeechActive, false,
                { uiState.characters.firstOrNull { it.id == conversation?.characterId }?.let { onInputChange(uiState.input + it.name) } },
                onToggleSpeech,
                supportsImage = uiState.supportsImage,
                supportsFile = uiState.supportsFile,
                onPersistImageAttachment = onPersistImageAttachment,
                onPersistFileAttachment = onPersistFileAttachment,
                onPersistCameraAttachment = onPersistCameraAttachment,
                onSendWithAttachments = onSendWithAttachments,
                modelName = model,
                onOpenModelPicker = { showModelPicker.value = true },
                onUpdateParameters = onUpdateConversationParameters,
                systemPrompt = conversation?.systemPrompt.orEmpty(),
                onUpdateSystemPrompt = onUpdateSystemPrompt,
            )
        }
        // Placed after the column in the Box, so snackbars draw over the messages at the top.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.TopCenter))
    }
    // Picking a model closes the sheet after reporting the choice; dismissing it only closes it.
    if (showModelPicker.value) {
        ModelPickerSheet(uiState.availableApis, uiState.models, model, {
            onSelectModel(it)
            showModelPicker.value = false
        }, onToggleModelFavorite) { showModelPicker.value = false }
    }
}

// Outside the list's layout scopes, so the plain AnimatedVisibility is the one called.
@Composable
private fun FadeInMessage(content: ChatScreenMessageBubbleContent) = AnimatedVisibility(visible = true, enter = fadeIn()) { content(this) }

/**
 * The model picker: the favourites, then each provider (its URL under its name) with its fetched
 * models. A tap selects a model, a long press copies its name and selects it, the star toggles
 * the favourite by the model's id. The character chat can use it with its own callbacks.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun ModelPickerSheet(
    providers: List<SavedModelEntity>,
    models: List<ModelInfo>,
    selectedModel: String,
    onSelectModel: (ModelInfo) -> Unit,
    onToggleFavorite: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val clipboardManager = LocalClipboardManager.current
    // Favourites come first with an empty URL, then one group per saved provider, so a model whose
    // providerId matches no provider appears only if it is a favourite.
    val groups = listOf(Triple("收藏", "", models.filter { it.isFavorite })) +
        providers.map { provider -> Triple(provider.name, provider.baseUrl, models.filter { it.providerId == provider.id }) }
    ModalBottomSheet(onDismiss) {
        LazyColumn(Modifier.padding(horizontal = 16.dp)) {
            // Empty groups are skipped before indexing, so the group index in the keys counts only
            // the groups that are shown.
            groups.filter { it.third.isNotEmpty() }.forEachIndexed { group, (name, url, items) ->
                item { ModelPickerSheetItemContent(url, name, items) }
                // A favourite shows twice (its group and its provider's), so keys carry the group.
                items(items, { "$group:${ModelPickerSheetIdSelector(it)}" }) { model ->
                    Row(
                        Modifier.fillMaxWidth().combinedClickable(
                            onLongClick = ModelPickerSheetCopyAndSelect(clipboardManager, model, onSelectModel),
                            onClick = ModelPickerSheetSelect(onSelectModel, model),
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The highlight compares names only, so models with the same name from
                        // different providers are all marked.
                        Text(model.name, Modifier.weight(1f), if (model.name == selectedModel) MaterialTheme.colorScheme.primary else Color.Unspecified)
                        // The star toggles the favourite without selecting the model or closing
                        // the sheet.
                        IconButton(ModelPickerSheetToggleFavorite(onToggleFavorite, model)) { ModelPickerSheetFavoriteIcon(model) }
                    }
                }
            }
        }
    }
}

/** The network banner: hidden while connected as at the start, and for a dismissed state until the network changes. */
@Composable
fun NetworkStatusNotification(
    networkBannerState: NetworkBannerState,
    dismissedNetworkState: NetworkBannerState?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The banner stays hidden while the state equals the dismissed one; this function never clears
    // dismissedNetworkState.
    if (networkBannerState == NetworkBannerState.Connected || networkBannerState == dismissedNetworkState) return
    val color = MaterialTheme.colorScheme
    // The dot uses the error colour when disconnected and one fixed colour for any other state,
    // animating between them.
    val dot = animateColorAsState(if (networkBannerState == NetworkBannerState.Disconnected) color.error else Color(0xFF10B981), label = "network")
    BoxWithConstraints(modifier.fillMaxWidth()) { NetworkStatusSurface(networkBannerState, color.surfaceVariant, onDismiss, dot, color.onSurfaceVariant) }
}

/** One message of the workspace with its close button and, when given, an action. */
@Composable
internal fun WorkspaceNotice(text: String?, onClose: () -> Unit, action: Pair<String, () -> Unit>? = null) {
    // A null or blank text draws nothing, which lets callers pass optional messages straight in.
    if (text.isNullOrBlank()) return
    Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        // The optional action button sits before the close button.
        action?.let { (label, run) -> TextButton(run) { Text(label) } }
        IconButton(onClose) { Icon(Icons.Default.Close, "关闭") }
    }
}

/**
 * The memory bank as the knowledge book: search, add a core memory, and per entry edit, split,
 * delete and (a core card) move into the knowledge book; checked entries merge.
 */
@Composable
private fun MemoryToolsPanel(
    uiState: ChatUiState,
    onQuery: (String) -> Unit,
    onCreateCoreMemory: (String, String) -> Unit,
    onUpdateMemory: (MemoryEntryEntity, String) -> Unit,
    onUpdateKnowledgeBook: (MemoryEntryEntity, String) -> Unit,
    onUpdateCoreMemoryCard: (MemoryEntryEntity, String) -> Unit,
    onDeleteKnowledgeBook: (MemoryEntryEntity) -> Unit,
    onDeleteCoreMemoryCard: (MemoryEntryEntity) -> Unit,
    onSplit: (MemoryEntryEntity) -> Unit,
    onMerge: (List<MemoryEntryEntity>) -> Unit,
    onConvertToDirectory: (MemoryEntryEntity) -> Unit,
    onClearMessage: () -> Unit,
    modifier: Modifier,
    onClose: () -> Unit,
) {
    val workspace = uiState.workspace
    val newCard = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<MemoryEntryEntity?>(null) }
    val draft = remember { mutableStateOf("") }
    val checked = remember { mutableStateOf(emptySet<Long>()) }
    // Runs once when the panel opens and repeats the stored query, so the list is refreshed.
    LaunchedEffect(Unit) { onQuery(workspace.memoryQuery) }
    LazyColumn(modifier.padding(horizontal = 12.dp)) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("知识库与记忆", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                IconButton(onClose) { Icon(Icons.Default.Close, "关闭") }
            }
            WorkspaceNotice(workspace.memoryMessage, onClearMessage)
            // Each keystroke goes straight to onQuery, and the field shows workspace.memoryQuery,
            // so typing appears only after the view model updates it.
            OutlinedTextField(workspace.memoryQuery, onQuery, Modifier.fillMaxWidth(), singleLine = true, label = { Text("搜索") })
            OutlinedTextField(newCard.value, { newCard.value = it }, Modifier.fillMaxWidth(), label = { Text("新的核心记忆（首行为标题）") })
            Row {
                TextButton({
                    // The first line becomes the title and the rest the content; Add stays
                    // disabled until there is a line break. For example, "Name\nLikes tea" gives
                    // the title "Name" and the content "Likes tea".
                    onCreateCoreMemory(newCard.value.substringBefore('\n').trim(), newCard.value.substringAfter('\n').trim())
                    newCard.value = ""
                }, enabled = newCard.value.contains('\n')) { Text("添加核心记忆") }
                TextButton({
                    // Merging needs at least two ticks, and only ids still present in memoryCards
                    // are passed; the ticks are then cleared.
                    onMerge(workspace.memoryCards.filter { it.id in checked.value })
                    checked.value = emptySet()
                }, enabled = checked.value.size > 1) { Text("合并所选") }
            }
        }
        // Entries are keyed by id, so ticks and the open editor stay with their entry when the
        // list changes.
        items(workspace.memoryCards, { it.id }) { entry ->
            val core = entry.type == "core"
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(entry.id in checked.value, { checked.value = if (it) checked.value + entry.id else checked.value - entry.id })
                    Text("[${entry.type}] ${entry.title}", style = MaterialTheme.typography.titleSmall)
                }
                // Only one entry edits at a time, matched by id; opening another replaces the
                // draft.
                if (editing.value?.id == entry.id) {
                    OutlinedTextField(draft.value, { draft.value = it }, Modifier.fillMaxWidth())
                    TextButton({
                        (if (core) onUpdateCoreMemoryCard else if (entry.type == "knowledge") onUpdateKnowledgeBook else onUpdateMemory)(entry, draft.value)
                        editing.value = null
                    }) { Text("保存") }
                } else {
                    Text(entry.content, style = MaterialTheme.typography.bodySmall, maxLines = 4)
                }
                Row(Modifier.horizontalScroll(rememberScrollState())) {
                    TextButton({
                        draft.value = entry.content
                        editing.value = entry
                    }) { Text("编辑") }
                    TextButton({ onSplit(entry) }) { Text("拆分") }
                    // Only core cards can be moved into the knowledge book.
                    if (core) TextButton({ onConvertToDirectory(entry) }) { Text("转入知识库") }
                    // Core cards delete as core cards, and every other type goes through the
                    // knowledge book delete.
                    TextButton({ (if (core) onDeleteCoreMemoryCard else onDeleteKnowledgeBook)(entry) }) { Text("删除") }
                }
            }
        }
    }
}

/** Image mode's parameters: presets (a tap applies one), the API, the seed mode, the quality, the ComfyUI workflow, the models. */
@Composable
private fun ImageSettingsSection(
    state: ImageGenerationUiState,
    imageViewModel: ImageGenerationViewModel,
    onCreate: (String) -> Unit,
    onUpdate: (String) -> Unit,
    onDelete: (String) -> Unit,
    onSelect: (String) -> Unit,
    onSetMode: (String) -> Unit,
    onSetTemplate: (String) -> Unit,
    onRefreshModels: () -> Unit,
    onSetQuality: (String) -> Unit,
    onSetAdapter: (String) -> Unit,
) {
    // Preset names come from the view model's flow as map keys, sorted so the chips keep a stable
    // order.
    val names = imageViewModel.imageSettings.collectAsState().value.keys.sorted()
    val name = remember { mutableStateOf("") }
    // The quality chip is derived from the step count: 12 gives "快速", 32 gives "精细", and any other
    // count, such as 20, gives "标准".
    val quality = if (state.samplingSteps == 12) "快速" else if (state.samplingSteps == 32) "精细" else "标准"
    // Tapping a preset fills the name field and applies the preset at once.
    ChoiceChips(names.map { it to it }, name.value) {
        name.value = it
        onSelect(it)
    }
    OutlinedTextField(name.value, { name.value = it }, singleLine = true, label = { Text("预设名称") })
    Row {
        TextButton({ onCreate(name.value) }, enabled = name.value.isNotBlank()) { Text("存为预设") }
        // Update and delete are enabled only when the typed name matches an existing preset
        // exactly.
        TextButton({ onUpdate(name.value) }, enabled = name.value in names) { Text("更新") }
        TextButton({ onDelete(name.value) }, enabled = name.value in names) { Text("删除") }
    }
    ChoiceChips(listOf("SD API" to "sdapi", "ComfyUI" to "comfyui"), state.selectedApi, onSetAdapter)
    ChoiceChips(listOf("随机种子" to "random", "固定种子" to "fixed"), if (state.randomizeSeed) "random" else "fixed", onSetMode)
    // The label itself is the value, so onSetQuality receives the Chinese word.
    ChoiceChips(listOf("快速", "标准", "精细").map { it to it }, quality, onSetQuality)
    // Each edit of the workflow file name is passed to onSetTemplate immediately.
    OutlinedTextField(state.selectedComfyWorkflowFileName, onSetTemplate, singleLine = true, label = { Text("ComfyUI 工作流") })
    TextButton(onRefreshModels) { Text("查看可用模型") }
}

/** A row of chips (label to value); the chip of the selected value is marked. */
@Composable
internal fun ChoiceChips(options: List<Pair<String, String>>, selected: String?, onPick: (String) -> Unit) =
    Row(Modifier.horizontalScroll(rememberScrollState()), Arrangement.spacedBy(6.dp)) {
        // A chip is marked when its value equals selected, so a null selection marks none.
        options.forEach { (label, value) -> FilterChip(value == selected, { onPick(value) }, { Text(label) }) }
    }
