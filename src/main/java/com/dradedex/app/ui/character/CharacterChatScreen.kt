/*
 * Draws one character's chat and wires the caller's callbacks to the header body, the message
 * list, the input bar, and the sheets and dialogs. It narrows the shared ChatUiState down to this
 * character's selected conversation. From it, it builds the displayed list out of an optional
 * greeting, the stored messages and any in-progress streaming reply. The open or closed state of
 * each sheet is held in remembered MutableStates that are passed down, so child composables can
 * flip them. Web search and model favourites go through the ChatViewModel obtained here rather
 * than through the callback parameters.
 */
package com.dradedex.app.ui.character

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.ui.unit.dp
import com.dradedex.app.ChatInputBar
import com.dradedex.app.ChatViewModelFactory
import com.dradedex.app.HanaApplication
import com.dradedex.app.toggleFavoriteModel
import com.dradedex.app.ToggleWebSearchAction
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.manager.BackgroundTarget
import com.dradedex.app.manager.backgroundPathFor
import com.dradedex.app.ui.chat.ChatBackgroundLayer
import com.dradedex.app.ui.chat.ChatScreenSnackbarCollector
import com.dradedex.app.ui.theme.HanaBubbleColors
import com.dradedex.app.viewmodel.ChatUiState
import com.dradedex.app.viewmodel.ChatViewModel
import kotlinx.coroutines.flow.Flow

/**
 * A character's chat: header and chips, the messages (greeting first, the streaming reply last),
 * the input bar, and the sheets the header opens. Shows the selected conversation only while it
 * belongs to this character.
 */
@Composable
fun CharacterChatScreen(
    character: CharacterCardEntity,
    uiState: ChatUiState,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onBack: () -> Unit,
    onDeleteMessage: (ChatMessageEntity) -> Unit,
    onRegenerateMessage: (ChatMessageEntity) -> Unit,
    onEditMessage: (ChatMessageEntity, String) -> Unit,
    onToggleSpeech: () -> Unit,
    onClearConversation: () -> Unit,
    onUpdateParameters: (String, Float, Float, Int, Int) -> Unit,
    onPlayMessageAudio: (ChatMessageEntity) -> Unit,
    onStopAudio: () -> Unit,
    onSpeakMessage: (ChatMessageEntity) -> Unit,
    onRetryMessage: (ChatMessageEntity) -> Unit,
    onUpdateCharacter: (CharacterCardEntity) -> Unit,
    onSelectApi: (SavedModelEntity) -> Unit,
    onSelectModel: (String) -> Unit,
    creativePresetText: String,
    presetApplied: Boolean,
    affectPersonaEnabled: Boolean,
    onSetCreativePresetEnabled: (String, Boolean) -> Unit,
    onSetCreativePresetAffectsPersona: (String, Boolean) -> Unit,
    onUpdateCreativePresetText: (String) -> Unit,
    backgroundIntensity: String,
    onPickBackground: () -> Unit,
    onOpenBackgroundLibrary: () -> Unit,
    onDeleteBackground: () -> Unit,
    onSwitchConversation: (String) -> Unit,
    characterById: (String) -> CharacterCardEntity?,
    errorFlow: Flow<String>,
) {
    // Prefers the copy characterById returns, so the screen reflects the latest card after
    // onUpdateCharacter. It falls back to the passed snapshot when the lookup gives null.
    val liveCharacter = characterById(character.id) ?: character
    // Web search is a setting of the chat view model, which MainActivity already created for the
    // activity: the factory here only finds that instance.
    val appContainer = (LocalContext.current.applicationContext as HanaApplication).appContainer
    val chatViewModel = viewModel<ChatViewModel>(factory = ChatViewModelFactory(appContainer))
    val onToggleWebSearch = ToggleWebSearchAction(chatViewModel)
    // A conversation counts only if it is both the selected one and belongs to this character. If
    // the selection is another character's conversation, or nothing is selected, conversation is
    // null and no stored messages are shown.
    val conversation = uiState.conversations
        .firstOrNull { it.id == uiState.selectedConversationId && it.characterId == character.id }
    // Empty when no conversation matches. This value also becomes the conversationId of the
    // synthetic greeting and streaming rows.
    val conversationId = conversation?.id.orEmpty()
    // The conversation != null test keeps this list empty when nothing matches, even if some
    // message has an empty conversationId.
    val stored = uiState.messages.filter { conversation != null && it.conversationId == conversationId }
    // A reply streaming into another conversation is not shown here.
    val streaming = uiState.streamingAssistant?.takeIf { it.conversationId == conversationId }
    val messages = buildList {
        if (liveCharacter.greeting.isNotBlank()) {
            // id -1 marks the greeting as synthetic. It is rebuilt from the character on every
            // composition and never stored, so clearing the conversation leaves it in place.
            add(ChatMessageEntity(id = -1L, conversationId = conversationId, role = "assistant", text = liveCharacter.greeting, speakerCharacterId = liveCharacter.id))
        }
        addAll(stored)
        streaming?.let {
            // Long.MIN_VALUE keeps this row's id apart from the greeting's -1. Its text grows as
            // content arrives, and its timestamp is the moment streaming began.
            add(ChatMessageEntity(id = Long.MIN_VALUE, conversationId = conversationId, role = "assistant", text = it.content, completionStatus = "streaming", timestamp = it.startedAt))
        }
    }

    val showStorylineSheet = remember { mutableStateOf(false) }
    val showSettingsSheet = remember { mutableStateOf(false) }
    val moreMenuExpanded = remember { mutableStateOf(false) }
    val showParameters = remember { mutableStateOf(false) }
    val showClearConfirm = remember { mutableStateOf(false) }
    val showInnerThoughtEntry = remember { mutableStateOf(true) }
    val activeEditorScreen = remember { mutableStateOf(CharacterEditorScreen.None) }
    // Set by InputBarHeightReporter after layout and 0 before it. The list uses it as bottom
    // padding so the last message is not hidden under the input bar drawn on top.
    val inputBarHeightPx = remember { mutableStateOf(0) }
    val snackbarHostState = remember { SnackbarHostState() }
    val listState = rememberLazyListState()

    // Collection restarts only if a different errorFlow instance is passed.
    LaunchedEffect(errorFlow) { errorFlow.collect(ChatScreenSnackbarCollector(snackbarHostState)) }
    // Follows the newest message and the streamed text, and again once the input bar's height
    // (the list's bottom padding) is known; the bottom anchor comes after the storyline entry and
    // the messages.
    LaunchedEffect(messages.size, streaming?.content?.length, inputBarHeightPx.value) { listState.scrollToItem(messages.size + 1) }

    // A round is the last user message of the conversation and everything after it.
    val onDeleteLastRound: (String) -> Unit = { id ->
        val ofConversation = stored.filter { it.conversationId == id }
        val start = ofConversation.indexOfLast { it.role == "user" }
        if (start >= 0) ofConversation.drop(start).forEach(onDeleteMessage)
    }
    // Uses the newest user message of the stored list and does nothing when there is none.
    val onRetryLastUserMessage: () -> Unit = { stored.lastOrNull { it.role == "user" }?.let(onRetryMessage) }
    // The conversation's own model is used unless it is blank, and otherwise the globally selected
    // one. The same value feeds the input bar label, the settings sheet and the parameters sheet.
    val model = conversation?.model?.ifBlank { null } ?: uiState.selectedModel

    Box(Modifier.fillMaxSize()) {
        // Shows this character's background if one is assigned, else the global one, else none. It
        // is drawn first in the Box, so everything after it lies on top.
        ChatBackgroundLayer(uiState.backgrounds.assignments.backgroundPathFor(BackgroundTarget.Character(character.id)), backgroundIntensity)
        Column(Modifier.fillMaxSize().imePadding()) {
            // The body receives only the stored messages; the greeting and streaming rows exist
            // only in the list below.
            CharacterChatScreenBody(
                uiState = uiState,
                liveCharacter = liveCharacter,
                messages = stored,
                conversationId = conversationId,
                creativePresetModeLabel = when {
                    // Preset off always wins. When it is on, affectPersonaEnabled picks the label;
                    // for example presetApplied true and affectPersonaEnabled false give the plain
                    // ON label.
                    !presetApplied -> "创作预设 OFF"
                    affectPersonaEnabled -> "创作预设 ON · 含人设"
                    else -> "创作预设 ON"
                },
                showStorylineSheet = showStorylineSheet,
                showSettingsSheet = showSettingsSheet,
                moreMenuExpanded = moreMenuExpanded,
                onBack = onBack,
                onToggleWebSearch = onToggleWebSearch,
                onOpenBackgroundLibrary = onOpenBackgroundLibrary,
                onPickBackground = onPickBackground,
                onDeleteLastRound = onDeleteLastRound,
                onRetryLastUserMessage = onRetryLastUserMessage,
                onRegenerateMessage = onRegenerateMessage,
            )
            // weight(1f) gives the list and the input bar all the height left under the body.
            // maxWidth here is this box's width.
            BoxWithConstraints(Modifier.weight(1f)) {
                val bubbleColors = HanaBubbleColors.current()
                // Converts pixels to dp at the current density: 168 px at density 3 is 56 dp.
                val bottomPadding = with(LocalDensity.current) { inputBarHeightPx.value.toDp() }
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = bottomPadding),
                ) {
                    // Gets the full list, including the greeting and streaming row. Bubbles may
                    // take 82% of the box width, so a 400 dp box allows 328 dp.
                    CharacterChatLazyContent(
                        messages = messages,
                        showStorylineSheet = showStorylineSheet,
                        uiState = uiState,
                        maxBubbleWidth = maxWidth.value * 0.82f,
                        bubbleColors = bubbleColors,
                        onDeleteMessage = onDeleteMessage,
                        onRegenerateMessage = onRegenerateMessage,
                        onEditMessage = onEditMessage,
                        onRetryLastUserMessage = onRetryLastUserMessage,
                        onSpeakMessage = onSpeakMessage,
                        onPlayMessageAudio = onPlayMessageAudio,
                        onStopAudio = onStopAudio,
                        snackbarHostState = snackbarHostState,
                        showInnerThoughtEntry = showInnerThoughtEntry,
                    )
                }
                // Aligned to the box bottom after the list, so it overlays the list's padded
                // bottom. Image mode is off, so onGenerateImage just reuses onSend. Prefill
                // appends the character's name to the current input, and the model label opens the
                // settings sheet.
                ChatInputBar(
                    value = uiState.input,
                    onValueChange = onInputChange,
                    onSend = onSend,
                    onGenerateImage = onSend,
                    onStopAudio = onStopAudio,
                    sending = uiState.isSending,
                    isSpeechActive = uiState.voice.isListening,
                    imageModeEnabled = false,
                    prefillFromCharacter = { onInputChange(uiState.input + liveCharacter.name) },
                    onToggleSpeech = onToggleSpeech,
                    modifier = Modifier.align(Alignment.BottomCenter).onGloballyPositioned(InputBarHeightReporter(inputBarHeightPx)),
                    modelName = model,
                    onOpenModelPicker = ShowSettingsSheetAction(showSettingsSheet),
                )
            }
        }
        // Placed last in the Box so it draws above the chat, 96 dp below the top.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.TopCenter).padding(top = 96.dp))
    }

    // Each sheet or dialog below shows while its flag is true. The children get the same
    // MutableStates or lambdas that set them back to false.
    if (showSettingsSheet.value) {
        CharacterChatSettingsSheet(
            uiState = uiState,
            character = liveCharacter,
            conversationId = conversationId,
            model = model,
            creativePresetText = creativePresetText,
            presetApplied = presetApplied,
            affectPersonaEnabled = affectPersonaEnabled,
            onSetCreativePresetEnabled = onSetCreativePresetEnabled,
            onSetCreativePresetAffectsPersona = onSetCreativePresetAffectsPersona,
            onUpdateCreativePresetText = onUpdateCreativePresetText,
            onSelectApi = onSelectApi,
            onSelectModel = onSelectModel,
            onToggleModelFavorite = chatViewModel::toggleFavoriteModel,
            onSwitchConversation = onSwitchConversation,
            showSettingsSheet = showSettingsSheet,
            showParameters = showParameters,
            showStorylineSheet = showStorylineSheet,
            showClearConfirm = showClearConfirm,
            showInnerThoughtEntry = showInnerThoughtEntry,
            activeEditorScreen = activeEditorScreen,
            onPickBackground = onPickBackground,
            onDeleteBackground = onDeleteBackground,
            onDeleteLastRound = onDeleteLastRound,
        )
    }
    // Needs a matching conversation. With none, the flag can be true and still nothing shows.
    if (showParameters.value && conversation != null) {
        ParametersBottomSheet(conversation, model, onUpdateParameters) { showParameters.value = false }
    }
    if (showStorylineSheet.value) {
        StorylineSheet(liveCharacter, uiState) { showStorylineSheet.value = false }
    }
    // The dialog receives activeEditorScreen itself rather than a dismiss callback.
    if (activeEditorScreen.value != CharacterEditorScreen.None) {
        PersonaEditorDialog(liveCharacter, activeEditorScreen, onUpdateCharacter)
    }
    if (showClearConfirm.value) {
        // The flag is cleared before onClearConversation runs. The greeting is not stored, so it
        // keeps showing after the clear.
        AlertDialog(
            onDismissRequest = { showClearConfirm.value = false },
            title = { Text("清空对话") },
            text = { Text("将删除本对话的全部消息，角色的开场白会保留。") },
            confirmButton = {
                TextButton(onClick = {
                    showClearConfirm.value = false
                    onClearConversation()
                }) { Text("确认清空") }
            },
            dismissButton = { TextButton(onClick = { showClearConfirm.value = false }) { Text("取消") } },
        )
    }
}
