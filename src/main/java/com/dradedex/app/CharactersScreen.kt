package com.dradedex.app

import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.manager.BackgroundTarget
import com.dradedex.app.ui.character.CharacterEditScreen
import com.dradedex.app.ui.character.CharacterListScreen
import com.dradedex.app.ui.character.StoryCreateScreen
import com.dradedex.app.ui.chat.ChatBackgroundLayer
import com.dradedex.app.viewmodel.ChatUiState
import com.dradedex.app.viewmodel.ChatViewModel
import com.dradedex.app.viewmodel.SettingsViewModel

/**
 * The characters tab over the global background: story creation, the editor (creating, or editing
 * editingCharacterState) or the list, in that order of precedence, as the flags say.
 */
@Composable
fun CharactersScreen(
    uiState: ChatUiState,
    standalone: Boolean,
    showCreateCharacter: Boolean,
    openCharacterCreation: Boolean,
    openStoryCreation: Boolean,
    backgroundIntensity: String,
    imageModeEnabled: Boolean,
    editingCharacterState: CharacterCardEntity?,
    appViewModel: ChatViewModel,
    settingsViewModel: SettingsViewModel,
    onOpenCharacterCreation: () -> Unit,
    onCloseCharacterCreation: () -> Unit,
    onOpenStoryCreation: () -> Unit,
    onCloseStoryCreation: () -> Unit,
    onEditCharacterState: (CharacterCardEntity?) -> Unit,
    onSaveCharacter: (CharacterCardEntity) -> Unit,
    onSavePersonaResponse: (String, Boolean) -> Unit,
    onSavePersonaImage: (String, Boolean) -> Unit,
    onDeleteCharacter: (CharacterCardEntity) -> Unit,
    onDuplicateCharacter: (CharacterCardEntity) -> Unit,
    onExportCharacterJson: (CharacterCardEntity) -> Unit,
    onExportCharacterPng: (CharacterCardEntity) -> Unit,
    onPlayCharacterPreview: (String, String) -> Unit,
    onStopCharacterPreview: () -> Unit,
    onLoadElevenLabsVoices: () -> Boolean,
    onImportCharacter: () -> Unit,
    onOpenCharacter: (String) -> Unit,
) {
    val context = LocalContext.current
    val settingsState by settingsViewModel.uiState.collectAsState()
    // The per-character persona flags live only in the stored settings.
    val settings by remember(settingsViewModel) { settingsViewModel.settingsRepository.settingsFlow }.collectAsState(null)
    val editing = editingCharacterState
    val exportConversation = remember(appViewModel, context) { ExportConversationAction(appViewModel, context) }
    // The tab's errors (a voice preview without a voice, an unreachable provider) show as toasts.
    LaunchedEffect(appViewModel) {
        appViewModel.errorFlow.collect { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }
    fun withCharacter(id: String, action: (CharacterCardEntity) -> Unit) {
        uiState.characters.firstOrNull { it.id == id }?.let(action)
    }
    // Standalone (not under MainActivity's scaffold) the screen keeps clear of the status bar.
    Box(if (standalone) Modifier.fillMaxSize().statusBarsPadding() else Modifier.fillMaxSize()) {
        ChatBackgroundLayer(uiState.backgrounds.assignments[BackgroundTarget.Global.name], backgroundIntensity)
        if (openStoryCreation) {
            StoryCreateScreen(
                onCloseStoryCreation,
                { name, description, scenario, firstMessage, systemPrompt ->
                    appViewModel.createStory(name, description, scenario, firstMessage, systemPrompt)
                    onCloseStoryCreation()
                },
            )
        } else if (showCreateCharacter || openCharacterCreation || editing != null) {
            LaunchedEffect(editing?.id) {
                if (onLoadElevenLabsVoices()) settingsViewModel.loadElevenLabsVoices()
            }
            CharacterEditScreen(
                editing,
                onCloseCharacterCreation,
                {
                    onSaveCharacter(it)
                    onCloseCharacterCreation()
                },
                { id -> withCharacter(id, onDeleteCharacter) },
                personaResponseEnabled = editing != null && settings?.characterPersonaResponseEnabled?.get(editing.id) == true,
                personaImageEnabled = editing != null && settings?.characterPersonaImageEnabled?.get(editing.id) == true,
                onSavePersonaResponse = onSavePersonaResponse,
                onSavePersonaImage = onSavePersonaImage,
                elevenLabsVoices = settingsState.elevenLabsVoices,
                onPlayPreview = onPlayCharacterPreview,
                onStopPreview = onStopCharacterPreview,
            )
        } else {
            Column {
                if (imageModeEnabled) {
                    Text(
                        "图片模式：输入描述后再点一次图片按钮生成",
                        Modifier.fillMaxWidth().padding(12.dp, 4.dp),
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                CharacterListScreen(
                    uiState.characters,
                    uiState.conversations,
                    settingsState.characterCreativePresetEnabled,
                    settingsState.characterCreativePresetAffectsPersona,
                    onOpenCharacterCreation,
                    onOpenStoryCreation,
                    onOpenCharacter,
                    { id ->
                        appViewModel.newConversationForCharacter(id)
                        onOpenCharacter(id)
                    },
                    appViewModel.characterCards::renameConversation,
                    appViewModel.characterCards::deleteConversation,
                    settingsViewModel::setCharacterCreativePresetEnabled,
                    onEditCharacterState,
                    { id -> withCharacter(id, onDuplicateCharacter) },
                    { id -> withCharacter(id, onDeleteCharacter) },
                    { id -> appViewModel.shareCharacterCard(id, context) },
                    { id -> withCharacter(id, onExportCharacterJson) },
                    { id -> withCharacter(id, onExportCharacterPng) },
                    onImportCharacter,
                    onCreateGroupChat = appViewModel.characterCards::createGroupChat,
                    // The card's format is "markdown" or "text".
                    onExportConversation = { conversation, format -> exportConversation(conversation.id, format == "markdown") },
                    // The tapped conversation is selected first, so the chat opens on it.
                    onOpenConversation = { conversation ->
                        appViewModel.switchConversation(conversation.id)
                        conversation.characterId?.let(onOpenCharacter)
                    },
                )
            }
        }
    }
}
