/*
 * Shows one of three screens in the workspace Scaffold body, chosen by the current tab, and wires
 * each screen's callbacks directly to view model methods and to Compose state holders passed in by
 * the caller. The class holds no state of its own. Every flag it reads or writes is a MutableState
 * owned elsewhere, so writing one recomposes both its owner and this body. These include the story
 * and character creation flags, the editing id, the chat character selection, the pending export
 * ids and the background target. Save and open dialogs start through the passed-in activity result
 * launchers, and each pending id is stored before its launch.
 */
package com.dradedex.app

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.ui.character.CharacterEditScreen
import com.dradedex.app.ui.character.CharacterListScreen
import com.dradedex.app.ui.character.StoryCreateScreen
import com.dradedex.app.ui.chat.ChatScreenWithDrawer
import com.dradedex.app.ui.settings.SettingsScreen
import com.dradedex.app.viewmodel.ChatUiState
import com.dradedex.app.viewmodel.ChatViewModel
import com.dradedex.app.viewmodel.ImageGenerationUiState
import com.dradedex.app.viewmodel.ImageGenerationViewModel
import com.dradedex.app.viewmodel.MemoryUiState
import com.dradedex.app.viewmodel.MemoryViewModel
import com.dradedex.app.viewmodel.SettingsUiState
import com.dradedex.app.viewmodel.SettingsViewModel

/** Scaffold body of the workspace: shows the screen that belongs to the current tab. */
internal class WorkspaceTabContent(
    private val chatViewModel: ChatViewModel,
    private val imageGenerationViewModel: ImageGenerationViewModel,
    private val backgroundIntensity: String,
    private val pendingBackgroundTarget: MutableState<String>,
    private val imageModeEnabled: MutableState<Boolean>,
    private val creatingStory: MutableState<Boolean>,
    private val editingCharacter: CharacterCardEntity?,
    private val creatingCharacter: MutableState<Boolean>,
    private val editingCharacterId: MutableState<String>,
    private val settingsViewModel: SettingsViewModel,
    private val memoryViewModel: MemoryViewModel,
    private val currentTab: MutableState<MainTab>,
    private val uiState: State<ChatUiState>,
    private val imageState: State<ImageGenerationUiState>,
    private val context: Context,
    private val backgroundChoices: MutableState<List<BackgroundChoice>>,
    private val showBackgroundLibrary: MutableState<Boolean>,
    private val settingsState: State<SettingsUiState>,
    private val selectedCharacterIdForChat: MutableState<String>,
    private val characterExportJsonLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingCharacterExportId: MutableState<String>,
    private val characterExportPngLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val pendingCharacterPngExportId: MutableState<String>,
    private val characterImportLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val memoryState: State<MemoryUiState>,
    private val backupExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val memoryExportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val memoryImportLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {

    // As an operator, the holder is called like a function with the Scaffold's inner padding.
    // Because it reads several State values, any change to the tab or the creation flags
    // recomposes it and swaps the screen.
    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        // Applies the Scaffold's inner padding so tab content starts below the top bar and ends
        // above the bottom bar instead of drawing under them.
        Box(modifier = Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.TopStart) {
            // Any MainTab value not matched below falls to the else branch, which leaves the box
            // empty.
            when (currentTab.value) {
                // Every argument is positional, so the order must match ChatScreenWithDrawer's
                // parameter list exactly. Two lambdas of the same type swapped by mistake still
                // compile. Calls that need a Context are wrapped in lambdas so the stored context
                // is passed along.
                MainTab.Chat -> ChatScreenWithDrawer(
                    uiState.value,
                    chatViewModel::send,
                    { chatViewModel.clearCurrentChat() },
                    { conversationId: String -> chatViewModel.selectConversation(conversationId) },
                    chatViewModel::regenerate,
                    { chatViewModel.newConversation() },
                    chatViewModel::edit,
                    chatViewModel::delete,
                    { conversationId: String, archive: Boolean ->
                        chatViewModel.archiveConversationToKnowledgeBook(conversationId, archive, context)
                    },
                    chatViewModel::deleteConversation,
                    chatViewModel::summarizeCurrentConversation,
                    chatViewModel::editAssistantMessage,
                    chatViewModel::createBranchFromMessage,
                    chatViewModel::updateMemory,
                    chatViewModel::mergeMemories,
                    chatViewModel::splitMemory,
                    chatViewModel::updateKnowledgeBook,
                    { conversationId: String -> chatViewModel.exportToMarkdown(conversationId, context) },
                    chatViewModel::clearImportError,
                    chatViewModel::clearExportMessage,
                    chatViewModel::createCoreMemory,
                    chatViewModel::deleteKnowledgeBook,
                    chatViewModel::clearMemoryMessage,
                    chatViewModel::queryKnowledgeBook,
                    chatViewModel::updateCoreMemoryCard,
                    chatViewModel::deleteCoreMemoryCard,
                    backgroundIntensity,
                    chatViewModel::convertMemoryCardToDirectory,
                    chatViewModel::skipVersion,
                    chatViewModel.scrollTrigger,
                    chatViewModel.errorFlow,
                    uiState.value.personaEnabled,
                    chatViewModel::clearUpdateState,
                    {
                        // This only records that the next background is an imported one. The
                        // lambda itself opens no picker.
                        pendingBackgroundTarget.value = BACKGROUND_TARGET_IMPORTED
                    },
                    {
                        // The library target is set before the library is shown, so the target is
                        // already in place while the library is open.
                        pendingBackgroundTarget.value = BACKGROUND_TARGET_LIBRARY
                        showBackgroundLibrary.value = true
                    },
                    { chatViewModel.clearBackground() },
                    imageModeEnabled.value,
                    { imageModeEnabled.value = !imageModeEnabled.value },
                    imageState.value,
                    imageGenerationViewModel.events,
                    imageGenerationViewModel::createImageSettings,
                    imageGenerationViewModel::updateImageSettings,
                    imageGenerationViewModel::deleteImageSettings,
                    imageGenerationViewModel::selectImageSettings,
                    imageGenerationViewModel::setDefaultImageGenerationMode,
                    imageGenerationViewModel::setDefaultImageTemplate,
                    imageGenerationViewModel::setDefaultExpectedProfile,
                    imageGenerationViewModel::refreshModelsForSelectedAdapter,
                    imageGenerationViewModel::cancelGeneration,
                    imageGenerationViewModel::clearResult,
                    { prompt: String -> imageGenerationViewModel.generate(prompt, context) },
                    imageGenerationViewModel::setDefaultQualityProfile,
                    imageGenerationViewModel::setDefaultImageGenerationAdapter,
                    chatViewModel,
                    imageGenerationViewModel,
                )
                // Story creation is checked first, then character editing, then the list. So if
                // creatingStory and creatingCharacter are both true, the story screen wins.
                MainTab.Character -> {
                    if (creatingStory.value) {
                        StoryCreateScreen(
                            { creatingStory.value = false },
                            { name: String, description: String, scenario: String, firstMessage: String, systemPrompt: String ->
                                chatViewModel.createStory(name, description, scenario, firstMessage, systemPrompt)
                                // After the story is handed to the view model, the creator flag is
                                // cleared and the tab switches to Chat. The user then lands in the
                                // chat rather than back on the character list.
                                creatingStory.value = false
                                currentTab.value = MainTab.Chat
                            },
                        )
                    } else if (creatingCharacter.value || editingCharacter != null) {
                        // editingCharacter is a plain constructor value, not state, so it stays
                        // fixed for this instance. A null value with creatingCharacter true opens
                        // an empty editor for a new card. A non-null value opens that card.
                        CharacterEditScreen(
                            editingCharacter,
                            {
                                // Cancel clears both the creation flag and the editing id. While
                                // editingCharacter is non-null this branch is still chosen, and
                                // that value only changes when a new instance is built.
                                creatingCharacter.value = false
                                editingCharacterId.value = ""
                            },
                            { card: CharacterCardEntity ->
                                chatViewModel.saveCharacterCard(card)
                                // Saving closes the editor the same way cancel does, but only
                                // after the card is passed to saveCharacterCard.
                                creatingCharacter.value = false
                                editingCharacterId.value = ""
                            },
                            { id: String ->
                                chatViewModel.deleteCharacterCard(id)
                                // Deleting from the editor also closes it, so the list shows
                                // without the removed card, and drops it from the chat selection.
                                creatingCharacter.value = false
                                editingCharacterId.value = ""
                                // The chat selection is cleared only when it points at the deleted
                                // card. Deleting card "b" while "a" is selected leaves "a"
                                // selected.
                                if (selectedCharacterIdForChat.value == id) {
                                    selectedCharacterIdForChat.value = ""
                                }
                            }
                        )
                    } else {
                        // Reached only when no story or character is being created and no card is
                        // being edited. The list draws its cards and conversations from the chat
                        // UI state, and its preset toggles from settings.
                        CharacterListScreen(
                            uiState.value.characters,
                            uiState.value.conversations,
                            settingsState.value.characterCreativePresetEnabled,
                            settingsState.value.characterCreativePresetAffectsPersona,
                            {
                                // Starting a new character also clears the story flag and the
                                // editing id. Otherwise a leftover story flag would take priority
                                // and show the story screen instead.
                                creatingCharacter.value = true
                                creatingStory.value = false
                                editingCharacterId.value = ""
                            },
                            {
                                // This mirrors the new-character branch: only creatingStory is
                                // left true, so the story screen is the one chosen.
                                creatingStory.value = true
                                creatingCharacter.value = false
                                editingCharacterId.value = ""
                            },
                            { id: String ->
                                chatViewModel.selectCharacter(id)
                                // The view model is told about the selection first, then the local
                                // selection is stored and the tab switches to Chat to show that
                                // character.
                                selectedCharacterIdForChat.value = id
                                currentTab.value = MainTab.Chat
                            },
                            { id: String ->
                                chatViewModel.newConversationForCharacter(id)
                                // This works like selecting a character, but it asks the view
                                // model for a fresh conversation for that character before
                                // switching to Chat.
                                selectedCharacterIdForChat.value = id
                                currentTab.value = MainTab.Chat
                            },
                            { id: String, name: String -> chatViewModel.renameConversation(id, name) },
                            { id: String -> chatViewModel.deleteConversation(id) },
                            { characterId: String, enabled: Boolean ->
                                chatViewModel.updateCharacterCreativePresetBinding(characterId, enabled, context)
                            },
                            { card: CharacterCardEntity ->
                                editingCharacterId.value = card.id
                                // Storing the card id and clearing the creation flag is the edit
                                // request. The editor opens only once editingCharacter holds that
                                // card, and this lambda does not set that value.
                                creatingCharacter.value = false
                            },
                            { id: String -> chatViewModel.duplicateCharacterCard(id) },
                            { id: String ->
                                chatViewModel.deleteCharacterCard(id)
                                // Deleting from the list does not touch the editor flags, but it
                                // drops a matching chat selection, just as the editor's delete
                                // does.
                                if (selectedCharacterIdForChat.value == id) {
                                    selectedCharacterIdForChat.value = ""
                                }
                            },
                            { id: String -> chatViewModel.shareCharacterCard(id, context) },
                            { id: String ->
                                pendingCharacterExportId.value = id
                                // The card id is stored before the save dialog opens, so it is
                                // already set when the launcher returns its Uri. The suggested
                                // name is chara_card_<current millis>.json, which differs on each
                                // export.
                                characterExportJsonLauncher.launch("chara_card_${System.currentTimeMillis()}.json")
                            },
                            { id: String ->
                                pendingCharacterPngExportId.value = id
                                // PNG export keeps its own pending id state. A JSON export and a
                                // PNG export therefore never overwrite each other's id.
                                characterExportPngLauncher.launch("chara_card_${System.currentTimeMillis()}.png")
                            },
                            { characterImportLauncher.launch(arrayOf("*/*")) }
                        )
                    }
                }
                // This is the same positional pattern as the Chat screen: argument order must
                // match SettingsScreen's parameters. Model-related lambdas pair a provider id of
                // type Long with model name strings.
                MainTab.Settings -> SettingsScreen(
                    settingsState.value,
                    settingsViewModel::toggleDarkMode,
                    settingsViewModel::setThemeMode,
                    {
                        // After resetAllSettings, three local UI states are reset here. The chat
                        // character selection is cleared, the tab returns to Chat and image mode
                        // is turned off.
                        chatViewModel.resetAllSettings()
                        selectedCharacterIdForChat.value = ""
                        currentTab.value = MainTab.Chat
                        imageModeEnabled.value = false
                    },
                    chatViewModel::clearImportError,
                    chatViewModel::clearExportMessage,
                    chatViewModel::clearModelListError,
                    chatViewModel::updateApiSettings,
                    { backupExportLauncher.launch("chatarchive_${System.currentTimeMillis()}.chatarchive") },
                    {
                        // The same target write as the Chat screen's import action. Either entry
                        // point leaves pendingBackgroundTarget set to BACKGROUND_TARGET_IMPORTED.
                        pendingBackgroundTarget.value = BACKGROUND_TARGET_IMPORTED
                    },
                    { chatViewModel.testApiConnection() },
                    settingsViewModel::updateWebSearchSettings,
                    chatViewModel::toggleWebSearch,
                    chatViewModel::clearWebSearchMessage,
                    settingsViewModel::testWebSearch,
                    uiState.value.webSearchEnabled,
                    uiState.value.savedModels,
                    uiState.value.modelList,
                    settingsState.value.providerModels,
                    chatViewModel::selectedModelChange,
                    settingsViewModel::fetchModels,
                    chatViewModel::addModel,
                    { providerId: Long, modelName: String, displayName: String ->
                        chatViewModel.addModelSilently(providerId, modelName, displayName)
                    },
                    { id: Long -> chatViewModel.deleteModel(id) },
                    { providerId: Long, modelName: String -> settingsViewModel.subscribeProviderModel(providerId, modelName) },
                    { providerId: Long, modelName: String -> settingsViewModel.unsubscribeProviderModel(providerId, modelName) },
                    { providerId: Long, modelName: String -> settingsViewModel.setImageModel(providerId, modelName) },
                    chatViewModel::setKbSummarizerModel,
                    { providerId: Long -> settingsViewModel.refreshProviderModels(providerId) },
                    { chatViewModel.clearModelListError() },
                    settingsState.value.imageProviderId,
                    settingsState.value.imageModelName,
                    settingsState.value.backgroundIntensity,
                    settingsViewModel::updateBackgroundIntensity,
                    settingsViewModel::updateBackgroundFilterStrength,
                    settingsViewModel::updateChatCardStyle,
                    settingsViewModel::updateCharacterCreativePresetBinding,
                    settingsState.value.personaEnabled,
                    settingsState.value.personaPrompt,
                    settingsViewModel::updatePersona,
                    chatViewModel.storageSummary(),
                    chatViewModel.storageBreakdown(),
                    memoryState.value,
                    memoryViewModel.events,
                    memoryViewModel::search,
                    memoryViewModel::loadAnchorContext,
                    memoryViewModel::exportMemoryCandidateToKnowledgeBook,
                    { memoryExportLauncher.launch("memory_${System.currentTimeMillis()}.sqlite3") },
                    { memoryImportLauncher.launch(arrayOf("application/json", "text/markdown", "text/plain", "*/*")) },
                    chatViewModel,
                    settingsViewModel,
                    memoryViewModel,
                )
                else -> Unit
            }
        }
    }
}
