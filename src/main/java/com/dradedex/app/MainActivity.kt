/*
 * Hosts the app's single Compose tree. The activity applies the stored UI language before
 * resources load, blocks screen capture and passes the application's AppContainer to WorkspaceApp.
 * WorkspaceApp builds four view models from that container, collects their state and holds the
 * navigation state itself: the current tab, the character whose chat is open, the editor flags and
 * a chain of background dialogs. A selected character's chat replaces the tab scaffold; otherwise
 * a bottom bar switches between characters, image generation and settings. Document launchers are
 * registered once, and a minute-by-minute clock drives a theme suggestion dialog that appears at
 * most once per day or night window.
 */
package com.dradedex.app

import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dradedex.app.core.AppContainer
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.manager.BackgroundTarget
import com.dradedex.app.manager.LanguageManager
import com.dradedex.app.manager.SavedBackgroundInfo
import com.dradedex.app.ui.character.CharacterChatScreen
import com.dradedex.app.ui.theme.HanaTheme
import com.dradedex.app.ui.theme.ThemeMode
import com.dradedex.app.ui.theme.applyThemeMode
import com.dradedex.app.viewmodel.ChatViewModel
import com.dradedex.app.viewmodel.ImageGenerationViewModel
import com.dradedex.app.viewmodel.MemoryViewModel
import com.dradedex.app.viewmodel.SettingsViewModel
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * Runs before onCreate, so every resource lookup in this activity already uses the stored
     * language. The value comes from the "hana_prefs" file under "app_language", and "zh" applies
     * only when the key is absent. A null base context or a blank stored value attaches newBase
     * unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        val prefs = newBase?.getSharedPreferences("hana_prefs", MODE_PRIVATE)
        val language = prefs?.getString("app_language", "zh")
        val context = if (newBase != null && !language.isNullOrBlank()) {
            // The context returned here replaces newBase as the activity's base, so the locale it
            // carries is what getString resolves against.
            LanguageManager.updateResources(newBase, language)
        } else {
            newBase
        }
        super.attachBaseContext(context)
    }

    /**
     * Focus moves to the decor view on every touch before the event is dispatched. A view that
     * takes focus from this same touch still gets it afterwards, because super runs second.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        window?.decorView?.requestFocusFromTouch()
        return super.dispatchTouchEvent(ev)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The flag is set before super.onCreate and before any content is attached. FLAG_SECURE
        // makes the system block screenshots and screen recording of this window.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        super.onCreate(savedInstanceState)
        // The cast requires the application class to be HanaApplication; any other application
        // class makes it throw ClassCastException at startup.
        val appContainer = (applicationContext as HanaApplication).appContainer
        setContent {
            WorkspaceApp(appContainer)
        }
    }
}

/**
 * One pending theme prompt: which theme to offer, and the tag of the day or night window it
 * belongs to. Serializable lets rememberSaveable keep it in the saved-instance Bundle, so an open
 * prompt survives recreation.
 */
internal data class AutoThemeSuggestion(
    val mode: AutoThemeSuggestionMode,
    val tag: String
) : java.io.Serializable

/**
 * Only two outcomes exist; SYSTEM theme mode is filtered out before a suggestion is ever shown.
 */
internal enum class AutoThemeSuggestionMode {
    SuggestDark,
    SuggestLight
}

/**
 * Root composable. It owns all navigation and dialog state as local Compose state, chooses between
 * the chat screen and the tab scaffold, and wires view model calls into the screens as callbacks.
 * Values read inside BackHandler and the launcher callbacks are read when those callbacks run, so
 * they see the latest state.
 */
@Composable
private fun WorkspaceApp(appContainer: AppContainer) {
    val context = LocalContext.current
    // A safe cast, so a host that is not MainActivity leaves this null, and the double-back exit
    // then finishes nothing.
    val activity = context as? MainActivity

    // Each viewModel call is scoped to the hosting activity's ViewModelStore. The same instances
    // are returned across recompositions and configuration changes, and the factory is used only
    // on first creation.
    val chatViewModel: ChatViewModel = viewModel(factory = ChatViewModelFactory(appContainer))
    val settingsViewModel: SettingsViewModel = viewModel(factory = SettingsViewModelFactory(appContainer))
    val imageGenerationViewModel: ImageGenerationViewModel = viewModel(factory = ImageGenerationViewModelFactory(appContainer))
    val memoryViewModel: MemoryViewModel = viewModel(factory = MemoryViewModelFactory(appContainer))

    val uiState by chatViewModel.uiState.collectAsState()
    val settingsState by settingsViewModel.uiState.collectAsState()
    val imageState by imageGenerationViewModel.uiState.collectAsState()
    val memoryState by memoryViewModel.uiState.collectAsState()
    // Seeded with the settings state's language, so the first composition has a value before the
    // flow emits.
    val language by settingsViewModel.language.collectAsState(initial = settingsState.language)

    val keyboardController = LocalSoftwareKeyboardController.current
    val appSnackbarHostState = remember { SnackbarHostState() }
    val appScope = rememberCoroutineScope()

    // rememberSaveable keeps image mode and the theme-prompt fields across rotation and process
    // recreation. The plain remember values further down reset instead.
    var imageModeEnabled by rememberSaveable { mutableStateOf(false) }
    var autoThemeSuggestion by rememberSaveable {
        mutableStateOf<AutoThemeSuggestion?>(null)
    }
    var disableAutoThemeSuggestion by rememberSaveable { mutableStateOf(false) }
    // Re-evaluated every minute so the suggestion follows the time of day.
    val currentTimeBucket by produceState<AutoThemeSuggestion?>(initialValue = currentAutoThemeSuggestion()) {
        while (true) {
            value = currentAutoThemeSuggestion()
            delay(60_000L)
        }
    }

    // Runs once on first composition and again on each language emission.
    LaunchedEffect(language) {
        LanguageManager.applyLanguage(language)
    }

    LaunchedEffect(settingsState.themeMode) {
        applyThemeMode(settingsState.themeMode)
    }

    // Both Unit-keyed effects run once per entry into composition, not on recomposition.
    LaunchedEffect(Unit) {
        chatViewModel.checkSpeechAvailability(context)
    }

    LaunchedEffect(Unit) {
        chatViewModel.ensureModelCacheLoaded()
    }

    // Decides whether to open the theme prompt. Worked case: at 23:00 with themeMode LIGHT,
    // suggestions enabled, no prompt open and a stored tag that differs from tonight's, the prompt
    // opens and the tag is recorded at once. Dismissing it therefore does not bring it back the
    // same night. If the theme already matches, the tag is not recorded, so switching to LIGHT
    // later that night restarts this effect through its themeMode key and prompts then.
    LaunchedEffect(currentTimeBucket, settingsState.themeMode, settingsState.autoThemeSuggestionEnabled) {
        val suggestion = currentTimeBucket ?: return@LaunchedEffect
        // autoThemeSuggestion is not a key; it is read at run time so an open prompt is never
        // replaced by a second one.
        if (!settingsState.autoThemeSuggestionEnabled || autoThemeSuggestion != null) return@LaunchedEffect
        // SYSTEM mode never gets a suggestion, because the device already chooses light or dark.
        if (settingsState.themeMode == ThemeMode.SYSTEM) return@LaunchedEffect
        val alreadyMatchesMode = when (suggestion.mode) {
            AutoThemeSuggestionMode.SuggestDark -> settingsState.themeMode == ThemeMode.DARK
            AutoThemeSuggestionMode.SuggestLight -> settingsState.themeMode == ThemeMode.LIGHT
        }
        if (alreadyMatchesMode || settingsState.lastAutoThemeSuggestionTag == suggestion.tag) return@LaunchedEffect
        autoThemeSuggestion = suggestion
        // The opt-out switch starts unchecked for each new prompt.
        disableAutoThemeSuggestion = false
        settingsViewModel.markAutoThemeSuggestionShown(suggestion.tag)
    }

    HanaTheme(themeMode = settingsState.themeMode) {
        var currentTab by rememberSaveable { mutableStateOf(MainTab.CHARACTERS) }
        var editingCharacterId by rememberSaveable { mutableStateOf<String?>(null) }
        var creatingCharacter by rememberSaveable { mutableStateOf(false) }
        var creatingStory by rememberSaveable { mutableStateOf(false) }
        var selectedCharacterIdForChat by rememberSaveable { mutableStateOf<String?>(null) }
        // Encoded background target: "global", "main" or "character:<id>".
        var pendingBackgroundTarget by rememberSaveable { mutableStateOf("global") }
        // These four background dialog states use plain remember, so rotation closes any open
        // background dialog.
        var backgroundChoices by remember { mutableStateOf(emptyList<BackgroundChoice>()) }
        var backgroundSourceChoices by remember { mutableStateOf(emptyList<PendingBackgroundSelection>()) }
        var showBackgroundLibrary by remember { mutableStateOf(false) }
        var renamingBackground by remember { mutableStateOf<SavedBackgroundInfo?>(null) }
        // Timestamp from SystemClock.elapsedRealtime of the last back press that only showed the
        // exit hint.
        var lastBackPressedAt by rememberSaveable { mutableStateOf(0L) }
        val editingCharacter = uiState.characters.find { it.id == editingCharacterId }
        val selectedCharacterForChat = uiState.characters.find { it.id == selectedCharacterIdForChat }
        // remember keyed on the same value it returns, so it only passes
        // settingsState.backgroundIntensity through.
        val backgroundIntensity = remember(settingsState.backgroundIntensity) { settingsState.backgroundIntensity }

        // Always enabled, so back never falls through to the default activity behaviour. The when
        // branches run in priority order and each press undoes one layer: the rename dialog, then
        // the source dialog, the scope dialog, the library, the open chat, a non-character tab,
        // the story editor, the character editor, a character edit, image mode, and finally the
        // exit check.
        BackHandler {
            when {
                renamingBackground != null -> renamingBackground = null
                backgroundSourceChoices.isNotEmpty() -> backgroundSourceChoices = emptyList()
                backgroundChoices.isNotEmpty() -> backgroundChoices = emptyList()
                showBackgroundLibrary -> showBackgroundLibrary = false
                // Leaving a chat also hides the keyboard and clears the draft, and it forces the
                // characters tab in case the chat was opened from settings.
                selectedCharacterIdForChat != null -> {
                    keyboardController?.hide()
                    chatViewModel.clearInput()
                    selectedCharacterIdForChat = null
                    currentTab = MainTab.CHARACTERS
                }
                // Going back from another tab resets every characters-tab flag, so that tab
                // reopens at its plain list.
                currentTab != MainTab.CHARACTERS -> {
                    keyboardController?.hide()
                    chatViewModel.clearInput()
                    editingCharacterId = null
                    creatingCharacter = false
                    creatingStory = false
                    imageModeEnabled = false
                    currentTab = MainTab.CHARACTERS
                }
                creatingStory -> creatingStory = false
                // Closing the creation editor also drops an edit target that may have been set
                // alongside it.
                creatingCharacter -> {
                    creatingCharacter = false
                    editingCharacterId = null
                }
                editingCharacterId != null -> editingCharacterId = null
                imageModeEnabled -> imageModeEnabled = false
                else -> {
                    // Double-press exit using the monotonic boot clock, so changes to the wall
                    // clock cannot affect it. Example: a first press at 100000 ms stores that time
                    // and shows the hint; a second press at 101500 ms is 1500 ms later, within
                    // 2000, and finishes the activity; a press at 102500 instead stores a new time
                    // and shows the hint again.
                    val now = SystemClock.elapsedRealtime()
                    if (now - lastBackPressedAt <= 2000L) {
                        activity?.finish()
                    } else {
                        lastBackPressedAt = now
                        appScope.launch {
                            appSnackbarHostState.showSnackbar(
                                context.getString(R.string.press_again_to_exit)
                            )
                        }
                    }
                }
            }
        }

        // One gallery picker shared by every background flow. pendingBackgroundTarget must be set
        // before launch, because the target is decoded only when the result returns. A cancelled
        // pick returns a null uri and saves nothing.
        val backgroundPicker = rememberLauncherForActivityResult(
            ActivityResultContracts.PickVisualMedia()
        ) { uri ->
            val target = when {
                pendingBackgroundTarget == "main" -> BackgroundTarget.MainChat
                // Decodes the same way as resolveBackgroundTarget: "character:abc" becomes
                // Character("abc"), and any string other than "main" or a character prefix falls
                // back to Global.
                pendingBackgroundTarget.startsWith("character:") -> {
                    BackgroundTarget.Character(pendingBackgroundTarget.removePrefix("character:"))
                }
                else -> BackgroundTarget.Global
            }
            if (uri != null) {
                chatViewModel.saveBackgroundFromUri(target, uri)
            }
        }

        // The export runs only for a created document. onError ignores whatever it receives and
        // always shows the generic backup failure text.
        val backupExportLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/json")
        ) { uri ->
            if (uri != null) {
                chatViewModel.exportBackupToUri(
                    uri = uri,
                    onSuccess = {
                        Toast.makeText(
                            context,
                            context.getString(R.string.export_backup_success),
                            Toast.LENGTH_SHORT
                        ).show()
                    },
                    onError = {
                        Toast.makeText(
                            context,
                            context.getString(R.string.backup_error_failed),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                )
            }
        }

        // Creates the memory bank file with a SQLite MIME type; the name is suggested by the
        // settings callback below.
        val memoryExportLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/vnd.sqlite3")
        ) { uri ->
            if (uri != null) {
                // A single success flag chooses which of the two toast messages to show.
                memoryViewModel.exportMemoryBankToUri(uri) { success ->
                    Toast.makeText(
                        context,
                        if (success) {
                            context.getString(R.string.export_auto_memory_file_success)
                        } else {
                            context.getString(R.string.export_auto_memory_file_error)
                        },
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // OpenDocument takes the MIME type array passed at launch from onImportAutoMemory.
        val memoryImportLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri ->
            if (uri != null) {
                memoryViewModel.importMemoryBankFromUri(uri) { success ->
                    Toast.makeText(
                        context,
                        if (success) {
                            context.getString(R.string.import_auto_memory_file_success)
                        } else {
                            context.getString(R.string.import_auto_memory_file_error)
                        },
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        val characterImportLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri ->
            if (uri != null) {
                // A null imported character counts as failure; a non-null one puts its name into
                // the success message.
                chatViewModel.importCharacterFromUri(uri) { importedCharacter ->
                    val message = when {
                        importedCharacter != null -> context.getString(R.string.import_character_success, importedCharacter.name)
                        else -> context.getString(R.string.import_character_error)
                    }
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
                }
            }
        }

        // The character being exported is held here because CreateDocument only carries a file
        // name. It is saveable so that it survives recreation while the system file picker is in
        // front.
        var pendingCharacterExportId by rememberSaveable { mutableStateOf<String?>(null) }
        val characterExportJsonLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("application/json")
        ) { uri ->
            val characterId = pendingCharacterExportId
            // Cleared before the uri check, so a cancelled picker also drops the id and a stale id
            // is never reused by a later export.
            pendingCharacterExportId = null
            if (uri != null && characterId != null) {
                chatViewModel.exportCharacterToJsonUri(characterId, uri) { success ->
                    Toast.makeText(
                        context,
                        if (success) context.getString(R.string.export_character_success)
                        else context.getString(R.string.export_character_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // Same handshake as the JSON export, with its own slot, so the two exports do not
        // overwrite each other's pending id.
        var pendingCharacterPngExportId by rememberSaveable { mutableStateOf<String?>(null) }
        val characterExportPngLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("image/png")
        ) { uri ->
            val characterId = pendingCharacterPngExportId
            pendingCharacterPngExportId = null
            if (uri != null && characterId != null) {
                chatViewModel.exportCharacterToPngUri(characterId, uri) { success ->
                    Toast.makeText(
                        context,
                        if (success) context.getString(R.string.export_character_success)
                        else context.getString(R.string.export_character_error),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // Inverse of setPendingBackgroundTarget. Example: "character:abc" becomes
        // Character("abc"). removePrefix strips only the leading prefix, so an id may itself
        // contain colons.
        fun resolveBackgroundTarget(): BackgroundTarget = when {
            pendingBackgroundTarget == "main" -> BackgroundTarget.MainChat
            pendingBackgroundTarget.startsWith("character:") ->
                BackgroundTarget.Character(pendingBackgroundTarget.removePrefix("character:"))
            else -> BackgroundTarget.Global
        }

        // Encodes a target for the saveable string, for example Character("abc") becomes
        // "character:abc". The source dialog and the library receive this function so they can set
        // the target before launching the picker.
        fun setPendingBackgroundTarget(target: BackgroundTarget) {
            pendingBackgroundTarget = when (target) {
                BackgroundTarget.Global -> "global"
                BackgroundTarget.MainChat -> "main"
                is BackgroundTarget.Character -> "character:${target.characterId}"
            }
        }

        // First step of the background flow: a non-empty list opens the scope dialog below.
        fun requestBackgroundSelection(choices: List<BackgroundChoice>) {
            backgroundChoices = choices
        }

        // Choosing a scope closes this dialog and hands that one selection, wrapped in a
        // single-element list, to the source dialog.
        BackgroundScopeDialog(
            backgroundChoices,
            { backgroundChoices = emptyList() },
            { selection ->
                backgroundChoices = emptyList()
                backgroundSourceChoices = listOf(selection)
            }
        )

        // The source dialog gets the picker and the target setter. Its library callback ignores
        // its argument and only opens the library sheet.
        BackgroundSourceDialog(
            backgroundSourceChoices,
            chatViewModel,
            backgroundPicker,
            { backgroundSourceChoices = emptyList() },
            { _ -> showBackgroundLibrary = true },
            ::setPendingBackgroundTarget
        )

        // The library reads the open chat's character id and the current target through
        // resolveBackgroundTarget. Its last callback opens the rename dialog for a saved
        // background.
        BackgroundLibrarySheet(
            showBackgroundLibrary,
            chatViewModel,
            selectedCharacterForChat?.id,
            ::resolveBackgroundTarget,
            backgroundPicker,
            { showBackgroundLibrary = false },
            ::setPendingBackgroundTarget,
            { renamingBackground = it }
        )

        // A non-null renamingBackground shows the dialog; closing it resets the value to null.
        BackgroundRenameDialog(
            renamingBackground,
            chatViewModel,
            { renamingBackground = null }
        )

        // An open chat replaces the whole Scaffold, including the bottom bar. The character is
        // looked up on each recomposition, so an id that no longer matches any character gives
        // null and shows the tab scaffold, while selectedCharacterIdForChat keeps its value.
        if (selectedCharacterForChat != null) {
            val creativePresetText = settingsState.creativePresetText
            // Comparing with == true treats a missing map entry the same as false.
            val presetApplied = settingsState.characterCreativePresetEnabled[selectedCharacterForChat.id] == true
            val affectPersonaEnabled = settingsState.characterCreativePresetAffectsPersona[selectedCharacterForChat.id] == true

            val errorFlow = chatViewModel.errorFlow
            // Remembered per character, so the screen gets the same lambda instance across
            // recompositions until the character changes.
            val onSettings = remember(selectedCharacterForChat) { { requestBackgroundSelection(backgroundOptions(selectedCharacterForChat.id)) } }
            val onBackgroundGallery = remember(pendingBackgroundTarget, selectedCharacterForChat) { {
                // Points the shared picker and library at this character's background before the
                // library opens.
                setPendingBackgroundTarget(BackgroundTarget.Character(selectedCharacterForChat.id))
                showBackgroundLibrary = true
            } }
            CharacterChatScreen(
                selectedCharacterForChat,
                uiState,
                chatViewModel::updateInput,
                { chatViewModel.sendMessage() },
                {
                    // Closing the chat clears the draft and the selection but leaves currentTab
                    // unchanged.
                    chatViewModel.clearInput()
                    selectedCharacterIdForChat = null
                },
                chatViewModel::deleteMessage,
                chatViewModel::regenerateMessage,
                chatViewModel::editMessage,
                chatViewModel::toggleSpeechInput,
                chatViewModel::clearConversation,
                chatViewModel::updateGenerationSettings,
                chatViewModel::playMessageAudio,
                chatViewModel::stopAudioPlayback,
                { chatViewModel.speakMessage(it) },
                { chatViewModel.retryMessage(it) },
                { chatViewModel.updateCharacter(it) },
                chatViewModel::selectApi,
                chatViewModel::selectModel,
                creativePresetText,
                presetApplied,
                affectPersonaEnabled,
                settingsViewModel::setCharacterCreativePresetEnabled,
                settingsViewModel::setCharacterCreativePresetAffectsPersona,
                settingsViewModel::updateCreativePresetText,
                backgroundIntensity,
                onSettings,
                onBackgroundGallery,
                { chatViewModel.deleteBackground(BackgroundTarget.Character(selectedCharacterForChat.id)) },
                chatViewModel::switchConversation,
                { characterId -> uiState.characters.firstOrNull { it.id == characterId } },
                errorFlow
            )
        } else {
            // Tab layout, shown only while no chat is open.
            Scaffold(
                bottomBar = {
                    Column {
                        // The input bar exists only on the characters tab. It grows from and
                        // shrinks toward the bottom edge, using a spring without bounce, while
                        // fading in and out.
                        AnimatedVisibility(
                            visible = currentTab == MainTab.CHARACTERS,
                            enter = expandVertically(
                                expandFrom = Alignment.Bottom,
                                animationSpec = spring(
                                    dampingRatio = Spring.DampingRatioNoBouncy,
                                    stiffness = Spring.StiffnessMediumLow
                                )
                            ) + fadeIn(
                                animationSpec = spring(stiffness = Spring.StiffnessMediumLow)
                            ),
                            exit = shrinkVertically(
                                shrinkTowards = Alignment.Bottom,
                                animationSpec = spring(
                                    dampingRatio = Spring.DampingRatioNoBouncy,
                                    stiffness = Spring.StiffnessMediumLow
                                )
                            ) + fadeOut(
                                animationSpec = spring(stiffness = Spring.StiffnessMediumLow)
                            )
                        ) {
                            // The input is collected here directly from chatViewModel rather than
                            // through uiState; both read the same flow.
                            ChatInputBar(
                                value = chatViewModel.uiState.collectAsState().value.input,
                                onValueChange = chatViewModel::updateInput,
                                onSend = { chatViewModel.sendMessage() },
                                onGenerateImage = { if (imageModeEnabled) chatViewModel.sendMessage() else imageModeEnabled = true },
                                onStopAudio = chatViewModel::stopAudioPlayback,
                                sending = false,
                                isSpeechActive = false,
                                imageModeEnabled = imageModeEnabled,
                                prefillFromCharacter = {},
                                onToggleSpeech = {
                                    Toast.makeText(
                                        context,
                                        context.getString(R.string.speech_recognizer_not_available),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            )
                        }
                        NavigationBar {
                            // Each tab click clears the draft. Leaving the characters tab also
                            // drops an open chat selection and image mode, while the editor flags
                            // stay as they are.
                            MainTab.entries.forEach { tab ->
                                NavigationBarItem(
                                    selected = currentTab == tab,
                                    onClick = {
                                        chatViewModel.clearInput()
                                        currentTab = tab
                                        if (tab != MainTab.CHARACTERS) {
                                            selectedCharacterIdForChat = null
                                            imageModeEnabled = false
                                        }
                                    },
                                    label = {
                                        Text(
                                            text = when (tab) {
                                                // Labels are read through context.getString, so they
                                                // follow the locale of the context provided to this
                                                // composition.
                                                MainTab.CHARACTERS -> context.getString(R.string.chat)
                                                MainTab.IMAGE_GENERATION -> context.getString(R.string.image)
                                                MainTab.SETTINGS -> context.getString(R.string.settings)
                                            }
                                        )
                                    },
                                    icon = {
                                        Icon(
                                            imageVector = when (tab) {
                                                MainTab.CHARACTERS -> Icons.AutoMirrored.Filled.Chat
                                                MainTab.IMAGE_GENERATION -> Icons.Default.Image
                                                MainTab.SETTINGS -> Icons.Default.Settings
                                            },
                                            contentDescription = null
                                        )
                                    }
                                )
                            }
                        }
                    }
                },
                content = { padding ->
                    Box(modifier = Modifier.padding(padding)) {
                        // Exactly one screen is shown per tab; the final else covers
                        // IMAGE_GENERATION.
                        if (currentTab == MainTab.CHARACTERS) {
                            // The characters list gets the creation and editing flags from this
                            // composable, and its callbacks write them back. The screen itself
                            // holds none of this navigation state.
                            CharactersScreen(
                                uiState = uiState,
                                standalone = false,
                                showCreateCharacter = false,
                                openCharacterCreation = creatingCharacter,
                                openStoryCreation = creatingStory,
                                backgroundIntensity = backgroundIntensity,
                                imageModeEnabled = imageModeEnabled,
                                editingCharacterState = editingCharacter,
                                appViewModel = chatViewModel,
                                settingsViewModel = settingsViewModel,
                                onOpenCharacterCreation = { creatingCharacter = true },
                                onCloseCharacterCreation = {
                                    creatingCharacter = false
                                    creatingStory = false
                                    editingCharacterId = null
                                },
                                onOpenStoryCreation = { creatingStory = true },
                                onCloseStoryCreation = { creatingStory = false },
                                onEditCharacterState = { editingCharacterId = it?.id },
                                onSaveCharacter = { updated ->
                                    chatViewModel.updateCharacter(updated)
                                    settingsViewModel.updateCharacterVoicePresets(
                                        characterId = updated.id,
                                        elevenLabsVoiceId = updated.elevenLabsVoiceId,
                                        openAiVoicePreset = updated.openAiVoicePreset
                                    )
                                    editingCharacterId = null
                                },
                                onSavePersonaResponse = settingsViewModel::updateCharacterPersonaResponseEnabled,
                                onSavePersonaImage = settingsViewModel::updateCharacterPersonaImageEnabled,
                                onDeleteCharacter = { chatViewModel.deleteCharacter(it) },
                                onDuplicateCharacter = { chatViewModel.duplicateCharacter(it) },
                                onExportCharacterJson = { character: CharacterCardEntity ->
                                    pendingCharacterExportId = character.id
                                    characterExportJsonLauncher.launch("${character.name}.json")
                                },
                                onExportCharacterPng = { character: CharacterCardEntity ->
                                    pendingCharacterPngExportId = character.id
                                    characterExportPngLauncher.launch("${character.name}.png")
                                },
                                onPlayCharacterPreview = { text, characterId -> chatViewModel.speakCharacterReplyForPreview(text, characterId) },
                                onStopCharacterPreview = { chatViewModel.stopCharacterPreview() },
                                onLoadElevenLabsVoices = { settingsState.elevenLabsApiKey.isNotBlank() && settingsState.elevenLabsVoices.isEmpty() },
                                onImportCharacter = ImportCharacterAction(characterImportLauncher),
                                // A tapped card opens its chat the way settings' onOpenCharacter does.
                                onOpenCharacter = { characterId ->
                                    chatViewModel.openConversation(characterId)
                                    selectedCharacterIdForChat = characterId
                                }
                            )
                        } else if (currentTab == MainTab.SETTINGS) {
                            // The settings tab; characterSnapshot uses the same lookup as the chat
                            // selection, so it is null when no chat is selected.
                            SettingsScreen(
                                viewModel = settingsViewModel,
                                memoryViewModel = memoryViewModel,
                                backgroundIntensity = backgroundIntensity,
                                uiState = settingsState,
                                characterSnapshot = uiState.characters.firstOrNull { it.id == selectedCharacterIdForChat },
                                availableApis = uiState.availableApis,
                                importSafeMode = chatViewModel.pendingImportSafeMode.collectAsState().value,
                                onCreateBackup = { includeApiKeys, includeRuntimeCaches ->
                                    chatViewModel.setPendingBackupOptions(includeApiKeys, includeRuntimeCaches)
                                    backupExportLauncher.launch("${context.getString(R.string.export_backup_file_name)}.json")
                                },
                                onExportAutoMemory = { memoryExportLauncher.launch("${context.getString(R.string.export_auto_memory_file_name)}.sqlite3") },
                                onImportAutoMemory = { memoryImportLauncher.launch(arrayOf("application/x-sqlite3", "application/vnd.sqlite3", "application/octet-stream")) },
                                onImportBackup = { uri ->
                                    chatViewModel.importBackupFromUri(
                                        uri = uri,
                                        onSuccess = {
                                            Toast.makeText(
                                                context,
                                                context.getString(R.string.import_backup_success),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        },
                                        onError = {
                                            Toast.makeText(
                                                context,
                                                it.takeIf { message -> message.isNotBlank() }
                                                    ?: context.getString(R.string.backup_error_failed),
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        }
                                    )
                                },
                                onConfirmImportBackup = {
                                    chatViewModel.confirmImportBackup { result ->
                                        Toast.makeText(
                                            context,
                                            if (result.skippedCharacters > 0) {
                                                context.getString(R.string.import_backup_success) +
                                                    " · " +
                                                    context.getString(
                                                        R.string.import_backup_skipped_characters,
                                                        result.skippedCharacters
                                                    )
                                            } else {
                                                context.getString(R.string.import_backup_success)
                                            },
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                },
                                onCancelImportBackup = { chatViewModel.cancelImportBackup() },
                                onOpenCharacter = { characterId ->
                                    if (uiState.characters.any { it.id == characterId }) {
                                        chatViewModel.openConversation(characterId)
                                        selectedCharacterIdForChat = characterId
                                        currentTab = MainTab.CHARACTERS
                                    } else {
                                        Toast.makeText(
                                            context,
                                            context.getString(R.string.settings_character_reference_unavailable),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            )
                        } else {
                            // The image tab; only onGenerate combines settings and chat state,
                            // through resolveImageApiConfig.
                            ImageGenerationScreen(
                                uiState = imageState,
                                backgroundIntensity = backgroundIntensity,
                                characters = uiState.characters,
                                availableApis = uiState.availableApis,
                                onSelectApi = imageGenerationViewModel::updateSelectedApi,
                                onUpdatePrompt = imageGenerationViewModel::updatePrompt,
                                onUpdateNegativePrompt = imageGenerationViewModel::updateNegativePrompt,
                                onUpdateWidth = imageGenerationViewModel::updateWidth,
                                onUpdateHeight = imageGenerationViewModel::updateHeight,
                                onUpdateSamplingSteps = imageGenerationViewModel::updateSamplingSteps,
                                onUpdateCfgScale = imageGenerationViewModel::updateCfgScale,
                                onUpdateSamplerName = imageGenerationViewModel::updateSamplerName,
                                onUpdateNSamples = imageGenerationViewModel::updateNSamples,
                                onUpdateBatchSize = imageGenerationViewModel::updateBatchSize,
                                onUpdateRandomizeSeed = imageGenerationViewModel::updateRandomizeSeed,
                                onUpdateComfyWorkflowFileName = imageGenerationViewModel::updateSelectedComfyWorkflowFileName,
                                onAddGallerySource = imageGenerationViewModel::addGallerySource,
                                onRemoveGallerySource = imageGenerationViewModel::removeGallerySource,
                                onGenerate = {
                                    imageGenerationViewModel.generate(it, resolveImageApiConfig(settingsState, uiState.availableApis))
                                },
                                onDeleteImageHistory = imageGenerationViewModel::deleteHistoryItem,
                                onClearImageHistory = imageGenerationViewModel::clearHistory
                            )
                        }
                    }
                }
            )
        }

        // Placed after both branches, so the snackbar draws above the chat screen and the scaffold
        // alike. It carries the exit hint and the theme-applied message.
        Box(modifier = Modifier.fillMaxSize()) {
            SnackbarHost(
                hostState = appSnackbarHostState,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp)
            )
        }

        // Shown while a suggestion is pending. Every way of closing the dialog clears the
        // suggestion and resets the opt-out switch. If the switch was on, each of them also
        // disables future suggestions.
        autoThemeSuggestion?.let { suggestion ->
            val suggestedThemeMode = when (suggestion.mode) {
                AutoThemeSuggestionMode.SuggestDark -> ThemeMode.DARK
                AutoThemeSuggestionMode.SuggestLight -> ThemeMode.LIGHT
            }
            val titleRes = when (suggestion.mode) {
                AutoThemeSuggestionMode.SuggestDark -> R.string.auto_theme_night_title
                AutoThemeSuggestionMode.SuggestLight -> R.string.auto_theme_day_title
            }
            val messageRes = when (suggestion.mode) {
                AutoThemeSuggestionMode.SuggestDark -> R.string.auto_theme_night_message
                AutoThemeSuggestionMode.SuggestLight -> R.string.auto_theme_day_message
            }

            // Tapping outside or pressing back has the same effect as keep current.
            AlertDialog(
                onDismissRequest = {
                    if (disableAutoThemeSuggestion) {
                        settingsViewModel.setAutoThemeSuggestionEnabled(false)
                    }
                    autoThemeSuggestion = null
                    disableAutoThemeSuggestion = false
                },
                confirmButton = {
                    Button(
                        onClick = {
                            settingsViewModel.setThemeMode(suggestedThemeMode)
                            if (disableAutoThemeSuggestion) {
                                settingsViewModel.setAutoThemeSuggestionEnabled(false)
                            }
                            autoThemeSuggestion = null
                            disableAutoThemeSuggestion = false
                            appScope.launch {
                                appSnackbarHostState.showSnackbar(
                                    context.getString(R.string.auto_theme_applied)
                                )
                            }
                        }
                    ) {
                        Text(
                            if (suggestedThemeMode == ThemeMode.DARK) {
                                context.getString(R.string.auto_theme_switch_to_dark)
                            } else {
                                context.getString(R.string.auto_theme_switch_to_light)
                            }
                        )
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = {
                            if (disableAutoThemeSuggestion) {
                                settingsViewModel.setAutoThemeSuggestionEnabled(false)
                            }
                            autoThemeSuggestion = null
                            disableAutoThemeSuggestion = false
                        }
                    ) {
                        Text(context.getString(R.string.auto_theme_keep_current))
                    }
                },
                title = { Text(context.getString(titleRes)) },
                text = {
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Text(context.getString(messageRes))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(2.dp)
                            ) {
                                Text(context.getString(R.string.auto_theme_disable_prompt_title))
                                Text(
                                    context.getString(R.string.auto_theme_disable_prompt_message),
                                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                                )
                            }
                            // This switch only changes local state; the setting is written when
                            // the dialog closes.
                            Switch(
                                checked = disableAutoThemeSuggestion,
                                onCheckedChange = { disableAutoThemeSuggestion = it }
                            )
                        }
                    }
                }
            )
        }
    }
}

/**
 * Maps the current local time to one suggestion and a window tag. Defaulting to
 * Calendar.getInstance uses the default time zone.
 */
private fun currentAutoThemeSuggestion(
    now: Calendar = Calendar.getInstance()
): AutoThemeSuggestion? {
    val hour = now.get(Calendar.HOUR_OF_DAY)
    // Locale.US keeps the digits ASCII in any default locale. Calendar months start at 0, hence
    // the +1.
    val todayTag = String.format(
        Locale.US,
        "%04d-%02d-%02d",
        now.get(Calendar.YEAR),
        now.get(Calendar.MONTH) + 1,
        now.get(Calendar.DAY_OF_MONTH)
    )
    return when {
        // From 22:00 to 23:59 the tag carries today's date.
        hour >= 22 -> AutoThemeSuggestion(
            mode = AutoThemeSuggestionMode.SuggestDark,
            tag = "night-$todayTag"
        )
        // Early morning still belongs to the previous day's night.
        hour < 6 -> AutoThemeSuggestion(
            mode = AutoThemeSuggestionMode.SuggestDark,
            tag = "night-${
                String.format(
                    Locale.US,
                    "%04d-%02d-%02d",
                    (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }.get(Calendar.YEAR),
                    (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }.get(Calendar.MONTH) + 1,
                    (now.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }.get(Calendar.DAY_OF_MONTH)
                )
            }"
        )
        // 06:00 to 21:59 suggests light, tagged with today's date.
        hour in 6..21 -> AutoThemeSuggestion(
            mode = AutoThemeSuggestionMode.SuggestLight,
            tag = "day-$todayTag"
        )
        else -> null
    }
}
