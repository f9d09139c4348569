package com.dradedex.app

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.data.remote.ProviderAccountInfo
import com.dradedex.app.manager.LanguageManager
import com.dradedex.app.ui.settings.MemorySettingsPage
import com.dradedex.app.ui.settings.ProviderCardContent
import com.dradedex.app.ui.settings.SettingsPage
import com.dradedex.app.ui.settings.detectNativeWebSearchSupport
import com.dradedex.app.ui.theme.ThemeMode
import com.dradedex.app.viewmodel.BackupImportPreview
import com.dradedex.app.viewmodel.MemoryViewModel
import com.dradedex.app.viewmodel.SettingsUiState
import com.dradedex.app.viewmodel.SettingsViewModel

/**
 * The settings tab: a main page with persona, streaming, backup and the characters settings refer
 * to, and the sub-pages of SettingsPage. Back on a sub-page returns to the main page.
 */
@Composable
fun SettingsScreen(
    viewModel: SettingsViewModel,
    memoryViewModel: MemoryViewModel,
    backgroundIntensity: String,
    uiState: SettingsUiState,
    characterSnapshot: CharacterCardEntity?,
    availableApis: List<SavedModelEntity>,
    importSafeMode: BackupImportPreview?,
    onCreateBackup: (includeApiKeys: Boolean, includeRuntimeCaches: Boolean) -> Unit,
    onExportAutoMemory: () -> Unit,
    onImportAutoMemory: () -> Unit,
    onImportBackup: (Uri) -> Unit,
    onConfirmImportBackup: () -> Unit,
    onCancelImportBackup: () -> Unit,
    onOpenCharacter: (String) -> Unit,
) {
    var page by rememberSaveable { mutableStateOf(SettingsPage.MAIN) }
    BackHandler(enabled = page != SettingsPage.MAIN) { page = SettingsPage.MAIN }

    Column(modifier = Modifier.fillMaxSize()) {
        if (page != SettingsPage.MAIN) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { page = SettingsPage.MAIN }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
                }
                Text(pageTitle(page), style = MaterialTheme.typography.titleMedium)
            }
        }
        when (page) {
            SettingsPage.MAIN -> SettingsColumn {
                MainPageEntries(uiState) { page = it }
                MainPageContent(viewModel, uiState, characterSnapshot, onCreateBackup, onImportBackup, onOpenCharacter)
            }
            SettingsPage.API_MGMT -> SettingsColumn { ProvidersPage(viewModel, uiState, availableApis) }
            SettingsPage.APPEARANCE -> SettingsColumn { AppearancePage(viewModel, uiState, backgroundIntensity) }
            SettingsPage.SEARCH -> SettingsColumn { SearchPage(viewModel, uiState) }
            SettingsPage.MEMORY -> MemorySettingsPage(memoryViewModel, onExportAutoMemory, onImportAutoMemory)
        }
    }

    // The preview of an import into an app that has characters; nothing changes before confirm.
    importSafeMode?.let { preview ->
        AlertDialog(
            onDismissRequest = onCancelImportBackup,
            title = { Text("导入备份") },
            text = {
                Text(
                    "备份包含 ${preview.characterCount} 个角色、${preview.conversationCount} 个对话、" +
                        "${preview.messageCount} 条消息。已存在的角色和对话会保留，设置按备份恢复。"
                )
            },
            confirmButton = { Button(onClick = onConfirmImportBackup) { Text("确认导入") } },
            dismissButton = { TextButton(onClick = onCancelImportBackup) { Text("取消导入") } },
        )
    }
}

private fun pageTitle(page: SettingsPage) = when (page) {
    SettingsPage.MAIN -> "设置"
    SettingsPage.API_MGMT -> "服务商与模型"
    SettingsPage.APPEARANCE -> "外观"
    SettingsPage.SEARCH -> "联网搜索"
    SettingsPage.MEMORY -> "记忆库"
}

@Composable
private fun SettingsColumn(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

@Composable
private fun SectionTitle(text: String) {
    Text(text, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
}

/** A row that toggles as a whole, so the label is as good a target as the switch. */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun MainPageEntries(uiState: SettingsUiState, onOpen: (SettingsPage) -> Unit) {
    val active = if (uiState.activeProviderName.isBlank()) {
        "尚未选择服务商"
    } else {
        "${uiState.activeProviderName} · ${uiState.selectedModel.ifBlank { "未选模型" }} · 共 ${uiState.activeProviderModelCount} 个模型"
    }
    listOf(
        Triple(SettingsPage.API_MGMT, "服务商与模型", active),
        Triple(SettingsPage.APPEARANCE, "外观", "主题、语言和背景"),
        Triple(SettingsPage.SEARCH, "联网搜索", uiState.searchProviderBaseUrl.ifBlank { "未配置搜索服务" }),
        Triple(SettingsPage.MEMORY, "记忆库", "自动记忆的查看、编辑和导入导出"),
    ).forEach { (target, title, subtitle) ->
        ListItem(
            headlineContent = { Text(title) },
            supportingContent = { Text(subtitle) },
            modifier = Modifier.clickable { onOpen(target) },
        )
    }
}

@Composable
private fun MainPageContent(
    viewModel: SettingsViewModel,
    uiState: SettingsUiState,
    characterSnapshot: CharacterCardEntity?,
    onCreateBackup: (Boolean, Boolean) -> Unit,
    onImportBackup: (Uri) -> Unit,
    onOpenCharacter: (String) -> Unit,
) {
    SwitchRow("流式输出回复", uiState.streamEnabled, remember(viewModel) { ToggleStreamAction(viewModel) })

    SectionTitle("人设")
    var personaEnabled by remember(uiState.personaEnabled) { mutableStateOf(uiState.personaEnabled) }
    var personaPrompt by remember(uiState.personaPrompt) { mutableStateOf(uiState.personaPrompt) }
    SwitchRow("启用人设", personaEnabled) { personaEnabled = it }
    OutlinedTextField(
        value = personaPrompt,
        onValueChange = { personaPrompt = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("人设提示词") },
    )
    val savePersona = remember(viewModel) { SavePersonaSettingsAction(viewModel) }
    Button(onClick = { savePersona(personaEnabled, personaPrompt) }) { Text("保存人设") }

    // Settings refer to characters by id: the open character and those with a creative preset
    // flag. A deleted one keeps its entry, and opening it reports that it is gone.
    val characters by viewModel.characters.collectAsState(initial = emptyList())
    val referenced = (listOfNotNull(characterSnapshot?.id) + uiState.characterCreativePresetEnabled.keys +
        uiState.characterCreativePresetAffectsPersona.keys).distinct()
    if (referenced.isNotEmpty()) {
        SectionTitle("创作预设的角色")
        referenced.forEach { id ->
            ListItem(
                headlineContent = { Text(characters.firstOrNull { it.id == id }?.name ?: "已删除的角色") },
                supportingContent = {
                    Text(if (uiState.characterCreativePresetEnabled[id] == true) "创作预设已开启" else "创作预设未开启")
                },
                modifier = Modifier.clickable { onOpenCharacter(id) },
            )
        }
    }

    SectionTitle("备份")
    var includeApiKeys by rememberSaveable { mutableStateOf(false) }
    var includeRuntimeCaches by rememberSaveable { mutableStateOf(false) }
    SwitchRow("包含 API 密钥", includeApiKeys) { includeApiKeys = it }
    SwitchRow("包含运行缓存（已拉取的模型列表）", includeRuntimeCaches) { includeRuntimeCaches = it }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) onImportBackup(uri)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { onCreateBackup(includeApiKeys, includeRuntimeCaches) }) { Text("创建备份") }
        OutlinedButton(onClick = { importLauncher.launch(arrayOf("application/json", "application/octet-stream")) }) {
            Text("导入备份")
        }
    }
}

@Composable
private fun ProvidersPage(viewModel: SettingsViewModel, uiState: SettingsUiState, providers: List<SavedModelEntity>) {
    var expandedId by rememberSaveable { mutableStateOf<Long?>(null) }
    val clipboardManager = LocalClipboardManager.current
    val selectModel = remember(viewModel) { SelectModelAction(viewModel) }
    val onSelectModel = remember(viewModel) {
        { provider: SavedModelEntity, model: String ->
            if (!provider.isActive) viewModel.activateProvider(provider)
            selectModel(model)
        }
    }
    providers.forEach { provider ->
        key(provider.id) {
            val editedName = remember { mutableStateOf(provider.name) }
            val editedUrl = remember { mutableStateOf(provider.baseUrl) }
            val editedKey = remember { mutableStateOf(provider.apiKey) }
            val testResult = remember { mutableStateOf<String?>(null) }
            val accountInfo = remember { mutableStateOf<ProviderAccountInfo?>(null) }
            val accountError = remember { mutableStateOf<String?>(null) }
            // A tap on another provider's card switches to it; on the active one it opens the details.
            Card(
                onClick = {
                    if (provider.isActive) {
                        expandedId = if (expandedId == provider.id) null else provider.id
                    } else {
                        viewModel.activateProvider(provider)
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                ProviderCardContent(
                    isExpanded = expandedId == provider.id,
                    provider = provider,
                    webSearchSupport = detectNativeWebSearchSupport(
                        model = if (provider.isActive) uiState.selectedModel else "",
                        providerName = provider.name,
                        baseUrl = provider.baseUrl,
                    ),
                    editedName = editedName,
                    editedUrl = editedUrl,
                    editedKey = editedKey,
                    onUpdateProvider = viewModel::updateProvider,
                    onTest = viewModel::testProvider,
                    onFetchModels = viewModel::fetchModels,
                    onQueryProviderAccount = viewModel::queryAccount,
                    onDelete = viewModel::deleteProvider,
                    testResult = testResult,
                    accountInfo = accountInfo,
                    accountError = accountError,
                    uiState = uiState,
                    onSelectModel = onSelectModel,
                    clipboardManager = clipboardManager,
                )
                Column(modifier = Modifier.padding(start = 18.dp, end = 18.dp, bottom = 14.dp)) {
                    testResult.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                    accountInfo.value?.let { Text("余额：${it.balance} ${it.currency}", style = MaterialTheme.typography.bodySmall) }
                    accountError.value?.let {
                        Text("余额查询失败：$it", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }

    SectionTitle("新服务商")
    var name by rememberSaveable { mutableStateOf("") }
    var url by rememberSaveable { mutableStateOf("") }
    var apiKey by rememberSaveable { mutableStateOf("") }
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("服务商名称") }, singleLine = true)
    OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("服务商接口地址") }, singleLine = true)
    OutlinedTextField(
        apiKey, { apiKey = it }, Modifier.fillMaxWidth(), label = { Text("服务商 API Key") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
    Button(
        onClick = {
            viewModel.addProvider(name, url, apiKey)
            name = ""
            url = ""
            apiKey = ""
        },
        enabled = name.isNotBlank() && url.isNotBlank(),
    ) { Text("添加服务商") }

    ImageSettingsSection(viewModel, uiState, providers)
}

/** Which saved provider and model image generation uses. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ImageSettingsSection(viewModel: SettingsViewModel, uiState: SettingsUiState, providers: List<SavedModelEntity>) {
    SectionTitle("生图配置")
    Text(
        uiState.imageProviderName.ifBlank { "未设置生图服务商" },
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    val onProviderChange = remember(viewModel) { ImageProviderChangeAction(viewModel) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        providers.forEach { provider ->
            FilterChip(
                selected = uiState.imageProviderId == provider.id,
                onClick = { onProviderChange(provider.id) },
                label = { Text(provider.name) },
            )
        }
    }
    // Every keystroke is saved, so the field keeps its own text rather than waiting for the store.
    val onModelNameChange = remember(viewModel) { ImageModelNameChangeAction(viewModel) }
    var imageModel by remember { mutableStateOf(uiState.imageModelName) }
    OutlinedTextField(
        value = imageModel,
        onValueChange = {
            imageModel = it
            onModelNameChange(it)
        },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("生图模型") },
        singleLine = true,
    )
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun AppearancePage(viewModel: SettingsViewModel, uiState: SettingsUiState, backgroundIntensity: String) {
    SectionTitle("主题")
    val onThemeModeChange = remember(viewModel) { ThemeModeChangeAction(viewModel) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(ThemeMode.SYSTEM to "跟随系统", ThemeMode.LIGHT to "浅色", ThemeMode.DARK to "深色").forEach { (mode, label) ->
            FilterChip(selected = uiState.themeMode == mode, onClick = { onThemeModeChange(mode) }, label = { Text(label) })
        }
    }
    SwitchRow("按时间提示切换深浅色", uiState.autoThemeSuggestionEnabled, remember(viewModel) { AutoThemeSuggestionAction(viewModel) })

    SectionTitle("语言")
    val onLanguageChange = remember(viewModel) { LanguageChangeAction(viewModel) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        LanguageManager.supportedLanguages.forEach { (code, label) ->
            FilterChip(selected = uiState.language == code, onClick = { onLanguageChange(code) }, label = { Text(label) })
        }
    }

    SectionTitle("全局背景")
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) viewModel.setGlobalBackground(uri)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }) {
            Text("选择背景图")
        }
        OutlinedButton(onClick = viewModel::clearGlobalBackground) { Text("清除背景") }
    }
    val onIntensityChange = remember(viewModel) { BackgroundIntensityChangeAction(viewModel) }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("soft" to "淡", "medium" to "适中", "strong" to "浓").forEach { (value, label) ->
            FilterChip(selected = backgroundIntensity == value, onClick = { onIntensityChange(value) }, label = { Text("背景浓度：$label") })
        }
    }
}

@Composable
private fun SearchPage(viewModel: SettingsViewModel, uiState: SettingsUiState) {
    var url by remember(uiState.searchProviderBaseUrl) { mutableStateOf(uiState.searchProviderBaseUrl) }
    var key by remember(uiState.searchProviderApiKey) { mutableStateOf(uiState.searchProviderApiKey) }
    var independent by remember(uiState.searchIndependentMode) { mutableStateOf(uiState.searchIndependentMode) }
    var testResult by remember { mutableStateOf<String?>(null) }
    OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("搜索服务地址") }, singleLine = true)
    OutlinedTextField(
        key, { key = it }, Modifier.fillMaxWidth(), label = { Text("搜索服务 Key") }, singleLine = true,
        visualTransformation = PasswordVisualTransformation(),
    )
    SwitchRow("独立搜索模式（先搜索再回答）", independent) { independent = it }
    val save = remember(viewModel) { SaveSearchSettingsAction(viewModel) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = { save(url, key, independent) }) { Text("保存搜索设置") }
        OutlinedButton(onClick = {
            testResult = "正在测试搜索…"
            viewModel.testWebSearch(url, key) { testResult = it }
        }) { Text("测试搜索") }
    }
    testResult?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
}
