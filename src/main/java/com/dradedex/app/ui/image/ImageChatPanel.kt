/*
 * Renders image generation as one column. A scrolling list comes first: the prompt composer, an
 * optional draft label and one card per history entry. Below it sit fixed controls for sampler,
 * ratio, count, negative prompt and prompt. Every shown value is read from uiState and every
 * change leaves through a callback. The panel's only state of its own is the snackbar host and the
 * picker launcher.
 */
package com.dradedex.app.ui.image

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dradedex.app.imageSizeForRatio
import com.dradedex.app.ui.chat.ChatScreenSnackbarCollector
import com.dradedex.app.ui.chat.ChoiceChips
import com.dradedex.app.ui.theme.HanaCard
import com.dradedex.app.viewmodel.ImageConversationItem
import com.dradedex.app.viewmodel.ImageGenerationUiState
import kotlinx.coroutines.flow.SharedFlow

/**
 * The image mode of the workspace's chat: the results as cards (save, continue, reuse the prompt),
 * the reference images, the sampler, ratio and count, the negative prompt and the prompt with
 * generate or stop. Events show as snackbars.
 */
@Composable
fun ImageChatPanel(
    uiState: ImageGenerationUiState,
    events: SharedFlow<String>,
    onInputChange: (String) -> Unit,
    onSamplerChange: (String) -> Unit,
    onAspectRatioChange: (String) -> Unit,
    onBatchCountChange: (Int) -> Unit,
    onNegativePromptChange: (String) -> Unit,
    onReferenceImagesPicked: (List<Uri>) -> Unit,
    onRemoveReferenceImage: (String) -> Unit,
    onClearReferenceImage: () -> Unit,
    onGenerate: () -> Unit,
    onStopGeneration: () -> Unit,
    onSaveImage: (String) -> Unit,
    onReusePrompt: (ImageConversationItem) -> Unit,
    onContinueImage: (ImageConversationItem, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the flow, so collection restarts if a different flow is passed and stops when the
    // panel leaves composition. Each event string goes to the collector built on the host.
    LaunchedEffect(events) { events.collect(ChatScreenSnackbarCollector(snackbarHostState)) }
    // The picked URIs go straight to the callback, which gets an empty list when the picker is
    // dismissed.
    val referencePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(), onReferenceImagesPicked)
    val ratios = listOf("1:1", "3:4", "4:3", "9:16", "16:9")
    // Finds the ratio whose size equals the current width and height, so "3:4" is selected only
    // when imageSizeForRatio("3:4") returns that exact pair. If no ratio matches, the value is
    // empty and none of the five chips is selected.
    val ratio = ratios.firstOrNull { imageSizeForRatio(it) == uiState.width to uiState.height }.orEmpty()
    Box(modifier) {
        Column(Modifier.padding(horizontal = 12.dp)) {
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                item {
                    // The composer is the list's first item, so it scrolls away with the history.
                    // Its add action opens the picker limited to images.
                    PromptComposer(
                        uiState,
                        { referencePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                        onRemoveReferenceImage,
                        onClearReferenceImage,
                    )
                }
                // Shown only while gallerySources has entries.
                if (uiState.gallerySources.isNotEmpty()) item { HeroCardDraftLabel(uiState)() }
                // Cards are keyed by id, so each keeps its own state when history changes. Ids
                // must be unique, since a lazy list rejects duplicate keys.
                items(uiState.history, { it.id }) { item ->
                    HanaCard {
                        Text(item.prompt, Modifier.padding(12.dp, 12.dp, 12.dp, 0.dp), style = MaterialTheme.typography.bodyMedium)
                        TextButton(ReusePromptAction(onReusePrompt, item)) { Text("复用提示词") }
                        // One image block per stored path, each given the whole entry so that
                        // continuing refers back to it.
                        item.imagePaths.forEach { path -> GeneratedMessageCardImageContent(path, onSaveImage, onContinueImage, item)() }
                    }
                }
            }
            ChoiceChips(listOf("Euler a", "DPM++ 2M Karras", "DDIM").map { it to it }, uiState.samplerName, onSamplerChange)
            ChoiceChips(ratios.map { it to it }, ratio, onAspectRatioChange)
            // Labels read "1 张" to "4 张" and keys are "1" to "4". The selection is nSamples as
            // text, and a tapped key is parsed back, so "3" becomes 3. A count outside 1..4
            // selects no chip.
            ChoiceChips((1..4).map { "$it 张" to "$it" }, "${uiState.nSamples}") { onBatchCountChange(it.toInt()) }
            OutlinedTextField(uiState.negativePrompt, onNegativePromptChange, Modifier.fillMaxWidth(), singleLine = true, label = { Text("反向提示词") })
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(uiState.prompt, onInputChange, Modifier.weight(1f), label = { Text("描述要生成的图片") }, maxLines = 3)
                // While generating, the stop button takes the place of generate.
                if (uiState.isGenerating) {
                    Button(onStopGeneration, Modifier.padding(start = 8.dp)) { Text("停止") }
                } else {
                    // A blank or whitespace-only prompt leaves generate disabled.
                    Button(onGenerate, Modifier.padding(start = 8.dp), enabled = uiState.prompt.isNotBlank()) { Text("生成") }
                }
            }
        }
        // Drawn after the column inside the Box, so snackbars lie over the content at the top.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.TopCenter))
    }
}
