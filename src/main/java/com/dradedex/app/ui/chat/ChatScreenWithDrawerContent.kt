/*
 * Builds the chat screen's top bar and the body drawn under it. The top bar composable does not
 * own its editing and menu state: the caller passes MutableState holders, and this code reads and
 * writes them while sending user actions out through callbacks. Renaming a title happens in a
 * fixed order. The pencil button fills in the draft text, records which conversation is being
 * edited and then opens the editor. Confirming checks that recorded id before it renames. The body
 * class takes every state value and callback in its constructor, and its invoke operator draws the
 * network banner together with either the image generation panel or the chat screen.
 */
package com.dradedex.app.ui.chat

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.dradedex.app.R
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.ConversationEntity
import com.dradedex.app.data.db.entity.ModelInfo
import com.dradedex.app.ui.image.ImageChatPanel
import com.dradedex.app.viewmodel.ChatUiState
import com.dradedex.app.viewmodel.ImageConversationItem
import com.dradedex.app.viewmodel.ImageGenerationUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

/**
 * Top bar content of the chat screen: title row with menu, optional title editor,
 * chat/image mode chips and the background actions.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChatScreenWithDrawerContent(
    imageModeEnabled: Boolean,
    groupParticipants: List<CharacterCardEntity>,
    currentConversation: ConversationEntity?,
    scope: CoroutineScope,
    drawerState: DrawerState,
    isEditingTitleState: MutableState<Boolean>,
    editingTitleValueState: MutableState<String>,
    topBarMenuExpandedState: MutableState<Boolean>,
    onTogglePersona: () -> Unit,
    onClearBackground: () -> Unit,
    personaEnabled: Boolean,
    onRenameConversation: (String, String) -> Unit,
    onToggleImageMode: () -> Unit,
    onOpenBackgroundLibrary: () -> Unit,
    onPickBackground: () -> Unit,
) {
    // The conversation whose title the editor was opened for; confirming renames only that one.
    val editingTitleConversationIdState = remember { mutableStateOf<String?>(null) }
    // Stacks the bar's parts from top to bottom: the title row, the group participant strip when
    // present, the title editor when open, the mode chip row and a divider.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                horizontal = 10.dp,
                vertical = 4.dp,
            ),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // DrawerState.open() is a suspend call that animates the drawer, so it runs in the
            // caller-supplied scope; a click lambda cannot call it directly.
            IconButton(
                onClick = {
                    scope.launch {
                        drawerState.open()
                    }
                },
            ) {
                Icon(Icons.Default.Menu, contentDescription = null)
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 2.dp),
            ) {
                // The title depends only on the mode. The subtitle below uses the conversation
                // title in chat mode and falls back to the new-chat string when no conversation is
                // current, so the line is never empty.
                val title =
                    if (imageModeEnabled) {
                        stringResource(R.string.chat_title_image)
                    } else {
                        stringResource(R.string.chat_title_main)
                    }
                Text(
                    text = title,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                val subtitle =
                    if (imageModeEnabled) {
                        stringResource(R.string.chat_subtitle_image)
                    } else {
                        currentConversation?.title ?: stringResource(R.string.chat_subtitle_new)
                    }
                Text(
                    text = subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // The pencil button only appears in chat mode, with a conversation present, while the
            // editor is closed. Hiding it during editing stops a second press from resetting the
            // draft the user is typing.
            if (!imageModeEnabled && currentConversation != null && !isEditingTitleState.value) {
                // Sets the draft text and the conversation id before showing the editor, so its
                // first frame already holds the stored title. If the current conversation changes
                // while the editor is open, the recorded id no longer matches and confirming
                // leaves the new conversation untouched.
                val onStartEdit: () -> Unit = {
                    editingTitleValueState.value = currentConversation.title
                    editingTitleConversationIdState.value = currentConversation.id
                    isEditingTitleState.value = true
                }
                IconButton(
                    onClick = onStartEdit,
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(Icons.Default.Edit, contentDescription = null)
                }
            }
            // The Box wraps the overflow button and the DropdownMenu together, so the menu opens
            // anchored at the button's position.
            Box {
                IconButton(
                    onClick = { topBarMenuExpandedState.value = true },
                    modifier = Modifier.size(36.dp),
                ) {
                    Icon(Icons.Default.MoreVert, contentDescription = null)
                }
                // Whether the menu is open lives in the caller's topBarMenuExpandedState. The
                // button sets it to true, and tapping outside or pressing back sets it to false
                // through onDismissRequest.
                DropdownMenu(
                    expanded = topBarMenuExpandedState.value,
                    onDismissRequest = { topBarMenuExpandedState.value = false },
                ) {
                    // Each menu item closes the menu before it runs its callback, so the menu is
                    // already dismissed when the action takes effect. The persona item shows a
                    // trailing check only while personaEnabled is true; null leaves that slot
                    // empty.
                    DropdownMenuItem(
                        text = { Text(stringResource(R.string.chat_menu_persona)) },
                        onClick = {
                            topBarMenuExpandedState.value = false
                            onTogglePersona()
                        },
                        leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
                        trailingIcon =
                            if (personaEnabled) {
                                { Icon(Icons.Default.Check, contentDescription = null) }
                            } else {
                                null
                            },
                    )
                    // Clearing the background is offered only in chat mode, like the background
                    // library and picker chips further down.
                    if (!imageModeEnabled) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_menu_clear_background)) },
                            onClick = {
                                topBarMenuExpandedState.value = false
                                onClearBackground()
                            },
                            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) },
                        )
                    }
                }
            }
        }
        // Group participants are shown only in chat mode and only when the list has at least one
        // entry; an empty list draws no strip.
        if (!imageModeEnabled && groupParticipants.isNotEmpty()) {
            GroupParticipantStrip(groupParticipants)
        }
        // The editor row depends only on isEditingTitleState, not on the mode, so it can stay open
        // after switching to image mode. The mode check inside the confirm action then blocks the
        // rename.
        if (isEditingTitleState.value) {
            Row(
                modifier = Modifier
                    .padding(top = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Trims before saving, so "  Trip  " is stored as "Trip". A whitespace-only title,
                // image mode or a conversation other than the edited one skips the rename, but the
                // editor still closes in every case.
                val onConfirmTitle: () -> Unit = {
                    val newTitle = editingTitleValueState.value.trim()
                    if (!imageModeEnabled && currentConversation != null &&
                        currentConversation.id == editingTitleConversationIdState.value && newTitle.isNotEmpty()
                    ) {
                        onRenameConversation(currentConversation.id, newTitle)
                    }
                    isEditingTitleState.value = false
                }
                // Cancelling only closes the editor. The draft stays in editingTitleValueState,
                // but the next press of the pencil overwrites it with the stored title.
                val onCancelEditTitle: () -> Unit = {
                    isEditingTitleState.value = false
                }
                // A weight of 1f lets the text field's surface take the row's width that is left
                // after the confirm and cancel buttons.
                Surface(
                    modifier = Modifier
                        .weight(1f),
                    shape = RoundedCornerShape(16.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
                ) {
                    // The field is single-line and sets ImeAction.Done, so the keyboard's done key
                    // runs the same onConfirmTitle as the check button. Both paths trim the text,
                    // check it and close the editor.
                    BasicTextField(
                        value = editingTitleValueState.value,
                        onValueChange = { value ->
                            editingTitleValueState.value = value
                        },
                        textStyle =
                            MaterialTheme.typography.labelLarge.copy(
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onSurface,
                            ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { onConfirmTitle() }),
                        singleLine = true,
                        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                    )
                }
                // Confirm and cancel are plain icon buttons next to the field; both end editing by
                // clearing isEditingTitleState.
                IconButton(
                    onClick = onConfirmTitle,
                ) {
                    Icon(Icons.Default.Check, contentDescription = null)
                }
                IconButton(
                    onClick = onCancelEditTitle,
                ) {
                    Icon(Icons.Default.Close, contentDescription = null)
                }
            }
        }
        // The mode chip row. The chat and image chips always show, and the background actions are
        // added only in chat mode.
        Row(
            modifier = Modifier
                .padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each chip only toggles when it switches to the other mode.
            FilterChip(
                selected = !imageModeEnabled,
                onClick = {
                    if (imageModeEnabled) {
                        // Tapping the chat chip while already in chat mode does nothing, so a
                        // repeated tap cannot flip the mode back to image.
                        onToggleImageMode()
                    }
                },
                label = { Text(stringResource(R.string.chat_mode_chat)) },
                leadingIcon =
                    if (!imageModeEnabled) {
                        { Icon(Icons.Default.Check, contentDescription = null) }
                    } else {
                        // Only the selected chip carries a check icon. Passing null leaves the
                        // unselected chip without a leading icon.
                        null
                    },
            )
            // Mirrors the chat chip with the condition reversed: it is selected in image mode and
            // switches only from chat mode.
            FilterChip(
                selected = imageModeEnabled,
                onClick = {
                    if (!imageModeEnabled) {
                        onToggleImageMode()
                    }
                },
                label = { Text(stringResource(R.string.chat_mode_image)) },
                leadingIcon =
                    if (imageModeEnabled) {
                        { Icon(Icons.Default.Check, contentDescription = null) }
                    } else {
                        null
                    },
            )
            // The weighted Spacer takes up the free width of the row, which pushes the two
            // background chips to its end edge. In image mode neither the Spacer nor the chips are
            // drawn, so the mode chips stay at the start.
            if (!imageModeEnabled) {
                Spacer(
                    modifier = Modifier
                        .weight(1f),
                )
                // Both background chips just forward their taps; choosing or loading an image
                // happens in the caller's callbacks.
                AssistChip(
                    onClick = onOpenBackgroundLibrary,
                    label = { Text(stringResource(R.string.chat_background_library)) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                )
                AssistChip(
                    onClick = onPickBackground,
                    label = { Text(stringResource(R.string.chat_pick_background)) },
                    leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
                )
            }
        }
        // A thin divider at reduced alpha separates the top bar from the content below.
        HorizontalDivider(
            modifier = Modifier
                .padding(top = 4.dp),
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f),
        )
    }
}

/**
 * Holds every state value and callback for the screen body as read-only constructor fields and
 * draws them through the composable invoke operator, so an instance can be called as
 * body(innerPadding) inside scaffold content. The fields are vals, so new values reach the UI only
 * when a new instance is created and invoked.
 */
internal class ChatScreenWithDrawerBody(
    private val networkBannerState: NetworkBannerState,
    private val dismissedNetworkState: MutableState<NetworkBannerState?>,
    private val imageModeEnabled: Boolean,
    private val imageUiState: ImageGenerationUiState?,
    private val imageEvents: SharedFlow<String>?,
    private val onImageInputChange: (String) -> Unit,
    private val onImageSamplerChange: (String) -> Unit,
    private val onImageRatioChange: (String) -> Unit,
    private val onImageBatchCountChange: (Int) -> Unit,
    private val onImageNegativePromptChange: (String) -> Unit,
    private val onImageReferencePicked: (List<Uri>) -> Unit,
    private val onRemoveImageReference: (String) -> Unit,
    private val onClearImageReference: () -> Unit,
    private val onGenerateImage: () -> Unit,
    private val onStopImageGeneration: () -> Unit,
    private val onSaveGeneratedImage: (String) -> Unit,
    private val onReuseImagePrompt: (ImageConversationItem) -> Unit,
    private val onContinueImageFromResult: (ImageConversationItem, String) -> Unit,
    private val uiState: ChatUiState,
    private val onInputChange: (String) -> Unit,
    private val onSend: () -> Unit,
    private val onSendText: (String) -> Unit,
    private val onDeleteMessage: (ChatMessageEntity) -> Unit,
    private val onRegenerateMessage: (ChatMessageEntity) -> Unit,
    private val onEditMessage: (ChatMessageEntity, String) -> Unit,
    private val onEditMessageToInput: (ChatMessageEntity) -> Unit,
    private val onRetryFromMessage: (ChatMessageEntity) -> Unit,
    private val onPersistImageAttachment: ((Uri, (ChatAttachment) -> Unit) -> Unit),
    private val onPersistFileAttachment: ((Uri, (ChatAttachment) -> Unit) -> Unit),
    private val onPersistCameraAttachment: ((Bitmap, (ChatAttachment) -> Unit) -> Unit),
    private val onSaveAttachmentImage: (String) -> Unit,
    private val onStopGeneration: (() -> Unit)?,
    private val onRetryLastUserMessage: () -> Unit,
    private val onUpdateConversationParameters: (String, Float, Float, Int, Int) -> Unit,
    private val onUpdateSystemPrompt: (String) -> Unit,
    private val onToggleWebSearch: () -> Unit,
    private val onToggleFavorite: (ChatMessageEntity) -> Unit,
    private val backgroundIntensity: String,
    private val onSelectModel: (ModelInfo) -> Unit,
    private val onToggleModelFavorite: (String) -> Unit,
    private val scrollTrigger: SharedFlow<Unit>,
    private val errorFlow: SharedFlow<String>,
    private val onSendWithAttachments: (List<ChatAttachment>) -> Unit,
    private val isSpeechActive: Boolean,
    private val onToggleSpeech: () -> Unit,
    private val onStopAudio: () -> Unit,
) {
    // innerPadding is the padding supplied by the surrounding scaffold. It is applied to the
    // content after the background is drawn.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Reading the holder's value here makes this composable recompose whenever the dismissed
        // banner state changes.
        val dismissedState = dismissedNetworkState.value
        // Remembers the banner's current state as dismissed
        val dismissBanner = remember(dismissedNetworkState, networkBannerState) {
            {
                // The remember keys include the current banner state, so the lambda is rebuilt
                // whenever that state changes. It therefore always stores the banner state that
                // was shown when the user dismissed it, never an older one.
                dismissedNetworkState.value = networkBannerState
            }
        }
        // The gradient uses three evenly spaced colours, the tinted primary and then the
        // background colour twice. The tint fades to the background over the top half, and the
        // bottom half is plain background. The background modifier comes before the padding, so it
        // fills the whole box, while the padding only insets the content.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(
                            MaterialTheme.colorScheme.primary.copy(alpha = 0.06f),
                            MaterialTheme.colorScheme.background,
                            MaterialTheme.colorScheme.background,
                        ),
                    ),
                )
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Box draws its children in the order they are declared, so the full-size Column
            // declared after this notification is drawn above it. The notification is pinned to
            // the top centre with side and top insets.
            NetworkStatusNotification(
                networkBannerState = networkBannerState,
                dismissedNetworkState = dismissedState,
                onDismiss = dismissBanner,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 16.dp, end = 16.dp, top = 12.dp),
            )
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The image panel needs all three conditions: image mode on, and both the image UI
                // state and the event flow non-null. If either is null while image mode is on, the
                // chat screen is shown instead.
                if (imageModeEnabled && imageUiState != null && imageEvents != null) {
                    // The image callbacks are passed straight through to the panel under its own
                    // parameter names. Its weight of 1f fills the Column's remaining height.
                    ImageChatPanel(
                        uiState = imageUiState,
                        events = imageEvents,
                        onInputChange = onImageInputChange,
                        onSamplerChange = onImageSamplerChange,
                        onAspectRatioChange = onImageRatioChange,
                        onBatchCountChange = onImageBatchCountChange,
                        onNegativePromptChange = onImageNegativePromptChange,
                        onReferenceImagesPicked = onImageReferencePicked,
                        onRemoveReferenceImage = onRemoveImageReference,
                        onClearReferenceImage = onClearImageReference,
                        onGenerate = onGenerateImage,
                        onStopGeneration = onStopImageGeneration,
                        onSaveImage = onSaveGeneratedImage,
                        onReusePrompt = onReuseImagePrompt,
                        onContinueImage = onContinueImageFromResult,
                        modifier = Modifier.weight(1f),
                    )
                } else {
                    // The chat screen receives the same weight of 1f as the image panel, so
                    // whichever branch is chosen takes the full height under the banner. All
                    // message, attachment, model and speech callbacks pass through unchanged.
                    com.dradedex.app.ui.chat.ChatScreen(
                        uiState = uiState,
                        onInputChange = onInputChange,
                        onSend = onSend,
                        onSendText = onSendText,
                        onDeleteMessage = onDeleteMessage,
                        onRegenerateMessage = onRegenerateMessage,
                        onEditMessage = onEditMessage,
                        onEditMessageToInput = onEditMessageToInput,
                        onRetryFromMessage = onRetryFromMessage,
                        onPersistImageAttachment = onPersistImageAttachment,
                        onPersistFileAttachment = onPersistFileAttachment,
                        onPersistCameraAttachment = onPersistCameraAttachment,
                        onSaveAttachmentImage = onSaveAttachmentImage,
                        onStopGeneration = onStopGeneration,
                        onRetryLastUserMessage = onRetryLastUserMessage,
                        onUpdateConversationParameters = onUpdateConversationParameters,
                        onUpdateSystemPrompt = onUpdateSystemPrompt,
                        onToggleWebSearch = onToggleWebSearch,
                        onToggleFavorite = onToggleFavorite,
                        backgroundIntensity = backgroundIntensity,
                        onSelectModel = onSelectModel,
                        onToggleModelFavorite = onToggleModelFavorite,
                        scrollTrigger = scrollTrigger,
                        errorFlow = errorFlow,
                        modifier = Modifier.weight(1f),
                        onSendWithAttachments = onSendWithAttachments,
                        isSpeechActive = isSpeechActive,
                        onToggleSpeech = onToggleSpeech,
                        onStopAudio = onStopAudio,
                    )
                }
            }
        }
    }
}
