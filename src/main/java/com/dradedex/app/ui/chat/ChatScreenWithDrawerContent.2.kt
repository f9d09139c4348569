package com.dradedex.app.ui.chat

import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.dp

import com.dradedex.app.data.db.entity.ChatMessageEntity
import com.dradedex.app.data.db.entity.ModelInfo
import com.dradedex.app.ui.image.ImageChatPanel
import com.dradedex.app.viewmodel.ChatUiState
import com.dradedex.app.viewmodel.ImageConversationItem
import com.dradedex.app.viewmodel.ImageGenerationUiState

import kotlinx.coroutines.flow.SharedFlow

/**
 * Holds every state value and callback for the chat area so one call site can hand them over
 * together. Calling it as a composable with the scaffold's inner padding draws the body.
 */
private class ChatScreenWithDrawerContent(
    private val networkBannerState: NetworkBannerState,
    private val dismissedNetworkState: MutableState<NetworkBannerState?>,
    private val imageModeEnabled: Boolean,
    private val imageUiState: ImageGenerationUiState?,
    private val imageEvents: SharedFlow<String>?,
    private val onImageInputChange: (String) -> Unit,
    private val onImageStyleChange: (String) -> Unit,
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
    private val onStopGeneration: () -> Unit,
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
) {
    // The background is applied before the padding, so the gradient also fills the area under the
    // bars, while the content stays inset by innerPadding.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Reading the value during composition makes a change to the dismissed state recompose
        // this body, so the banner shows or hides again.
        val dismissedNetworkPresentation = dismissedNetworkState.value
        // Remembers the banner's current state as dismissed
        val dismissPresentation = remember(dismissedNetworkState, networkBannerState) {
            {
                // This records the banner state that was on screen when dismissed, not a plain
                // flag. The remember keys include networkBannerState so the lambda captures the
                // current state. Without that key, a later tap would store a stale state.
                dismissedNetworkState.value = networkBannerState
            }
        }
        // The three evenly spaced colors put stops at 0, 0.5 and 1. The primary tint at 6% alpha
        // fades out by the halfway point, and the lower half is plain background.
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
            // The banner gets the live state and the dismissed one so it can decide for itself
            // whether to show.
            NetworkStatusNotification(
                networkBannerState = networkBannerState,
                dismissedNetworkState = dismissedNetworkPresentation,
                onDismiss = dismissPresentation,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(start = 16.dp, end = 16.dp, top = 12.dp),
            )
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The image panel needs all three conditions. If image mode is on but the state or
                // the events are still null, the normal chat screen is shown instead.
                if (imageModeEnabled && imageUiState != null && imageEvents != null) {
                    // Only one of the two panels is in composition at a time, so switching modes
                    // drops the remembered state of the panel that leaves.
                    ImageChatPanel(
                        uiState = imageUiState,
                        events = imageEvents,
                        onInputChange = onImageInputChange,
                        onStyleChange = onImageStyleChange,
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
                    // weight(1f) makes the chat screen fill the column's remaining height, the
                    // same as the image panel.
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
                    )
                }
            }
        }
    }
}
