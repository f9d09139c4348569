/*
 * Builds the overlays of a character chat: a settings sheet, a generation-parameters sheet, a
 * storyline sheet and a persona editor dialog. Data comes in through ChatUiState and the character
 * and conversation entities, and every change goes out through callbacks. Which overlay is visible
 * is held in MutableState holders that the caller owns and passes in, and the overlays reset those
 * holders themselves when they close. Edits are kept as remembered drafts and are sent only when a
 * save or apply button is pressed, so dismissing an overlay drops any unsaved edits.
 * CharacterEditorScreen chooses which of the two persona editors PersonaEditorDialog shows.
 */
package com.dradedex.app.ui.character

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradedex.app.data.db.entity.CharacterCardEntity
import com.dradedex.app.data.db.entity.ConversationEntity
import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.ui.chat.ModelPickerSheet
import com.dradedex.app.ui.chat.ModelSwitchContent
import com.dradedex.app.viewmodel.ChatUiState
import kotlin.math.roundToInt

/** Which persona editor the chat shows over itself. */
enum class CharacterEditorScreen { None, CharacterPersona, UserPersona }

/**
 * A bold section heading; the top padding sets each group of a sheet apart from the one above it.
 */
@Composable
private fun SheetTitle(text: String) {
    Text(text, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

/**
 * The label takes the remaining width, which pushes the switch to the end of the row. The label is
 * also given to the switch as its content description, because the switch has no text of its own.
 */
@Composable
private fun SwitchRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange, modifier = Modifier.semantics { contentDescription = label })
    }
}

/** The chat's settings: creative preset, provider and model, conversations and the chat actions. */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
internal fun CharacterChatSettingsSheet(
    uiState: ChatUiState,
    character: CharacterCardEntity,
    conversationId: String,
    model: String,
    creativePresetText: String,
    presetApplied: Boolean,
    affectPersonaEnabled: Boolean,
    onSetCreativePresetEnabled: (String, Boolean) -> Unit,
    onSetCreativePresetAffectsPersona: (String, Boolean) -> Unit,
    onUpdateCreativePresetText: (String) -> Unit,
    onSelectApi: (SavedModelEntity) -> Unit,
    onSelectModel: (String) -> Unit,
    onToggleModelFavorite: (String) -> Unit,
    onSwitchConversation: (String) -> Unit,
    showSettingsSheet: MutableState<Boolean>,
    showParameters: MutableState<Boolean>,
    showStorylineSheet: MutableState<Boolean>,
    showClearConfirm: MutableState<Boolean>,
    showInnerThoughtEntry: MutableState<Boolean>,
    activeEditorScreen: MutableState<CharacterEditorScreen>,
    onPickBackground: () -> Unit,
    onDeleteBackground: () -> Unit,
    onDeleteLastRound: (String) -> Unit,
) {
    // The draft is keyed on the stored preset text, so it starts over whenever that text changes,
    // for example after a save. Typing changes only the draft until 保存预设 passes it to
    // onUpdateCreativePresetText.
    val presetDraft = remember(creativePresetText) { mutableStateOf(creativePresetText) }
    ModalBottomSheet(onDismissRequest = { showSettingsSheet.value = false }, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp).verticalScroll(rememberScrollState())) {
            SheetTitle("创作预设")
            // Both switches pass the character id with the new value, so each of these flags
            // belongs to this character only.
            SwitchRow("启用创作预设", presetApplied) { onSetCreativePresetEnabled(character.id, it) }
            SwitchRow("预设同样影响用户人设", affectPersonaEnabled) { onSetCreativePresetAffectsPersona(character.id, it) }
            OutlinedTextField(
                value = presetDraft.value,
                onValueChange = { presetDraft.value = it },
                label = { Text("预设内容") },
                modifier = Modifier.fillMaxWidth(),
            )
            TextButton(onClick = { onUpdateCreativePresetText(presetDraft.value) }) { Text("保存预设") }
            InnerThoughtEntryContent(showInnerThoughtEntry)

            SheetTitle("服务商与模型")
            // The model picker of the main chat: choosing a model also makes its provider the active one.
            val showModelPicker = remember { mutableStateOf(false) }
            Surface(onClick = { showModelPicker.value = true }) { ModelSwitchContent(model)() }
            if (showModelPicker.value) {
                // The selection callback runs in a fixed order. It first selects the provider
                // whose id equals the picked entry's providerId, then selects the model by its
                // name, then closes the picker. When no available provider has that id, only the
                // model is selected.
                ModelPickerSheet(uiState.availableApis, uiState.models, model, { info ->
                    uiState.availableApis.firstOrNull { it.id == info.providerId }?.let(onSelectApi)
                    onSelectModel(info.name)
                    showModelPicker.value = false
                }, onToggleModelFavorite) { showModelPicker.value = false }
            }

            SheetTitle("对话")
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only conversations whose characterId is this character are listed, and the chip
                // of the open conversation is shown as selected. When there are none, the row is
                // left empty.
                uiState.conversations.filter { it.characterId == character.id }.forEach { conversation ->
                    FilterChip(
                        selected = conversation.id == conversationId,
                        onClick = { onSwitchConversation(conversation.id) },
                        label = { Text(conversation.title) },
                    )
                }
            }
            HorizontalDivider(Modifier.padding(vertical = 8.dp))
            // Each action button's onClick comes from a helper function that receives the
            // visibility holders and callbacks it needs.
            TextButton(onClick = CloseSettingsAndShowParameters(showSettingsSheet, showParameters)) { Text("生成参数") }
            TextButton(onClick = CloseSettingsAndShowCharacterPersona(showSettingsSheet, activeEditorScreen)) { Text("角色人设") }
            TextButton(onClick = CloseSettingsAndShowUserPersona(showSettingsSheet, activeEditorScreen)) { Text("我的人设") }
            TextButton(onClick = CloseSettingsAndShowStorylineSheet(showSettingsSheet, showStorylineSheet)) { Text("查看剧情回顾") }
            TextButton(onClick = CloseSettingsAndPickBackground(onPickBackground, showSettingsSheet)) { Text("设置聊天背景") }
            TextButton(onClick = CloseSettingsAndClearBackground(onDeleteBackground, showSettingsSheet)) { Text("删除聊天背景") }
            // The open conversation's id is passed, so the round is deleted from the conversation
            // that is currently shown.
            TextButton(onClick = CloseSettingsAndDeleteLastRound(onDeleteLastRound, conversationId, showSettingsSheet)) { Text("删除最后一轮") }
            TextButton(onClick = CloseSettingsAndOpenClearConfirm(showSettingsSheet, showClearConfirm)) { Text("清空对话") }
        }
    }
}

/** The conversation's generation settings; applied together by the button. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ParametersBottomSheet(
    conversation: ConversationEntity,
    model: String,
    onUpdateParameters: (String, Float, Float, Int, Int) -> Unit,
    onDismiss: () -> Unit,
) {
    // These remembers have no keys, so the drafts copy the conversation's values only when the
    // sheet enters composition. A conversation that changes while the sheet is open does not reset
    // them. Max tokens stays text so the field can hold empty or partial input, and it reaches the
    // apply action as the raw text.
    val modelValue = remember { mutableStateOf(model) }
    val temperature = remember { mutableFloatStateOf(conversation.temperature) }
    val topP = remember { mutableFloatStateOf(conversation.topP) }
    val maxTokensText = remember { mutableStateOf(conversation.maxTokens.toString()) }
    val contextLimit = remember { mutableIntStateOf(conversation.contextWindow) }
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)) {
        Column(Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp).verticalScroll(rememberScrollState())) {
            SheetTitle("生成参数")
            OutlinedTextField(modelValue.value, { modelValue.value = it }, label = { Text("模型") }, modifier = Modifier.fillMaxWidth())
            Text("温度 %.1f".format(temperature.floatValue))
            // The slider snaps to steps of 0.1. For example, a drag to 0.87 gives 8.7, which
            // rounds to 9, so the value becomes 0.9. This matches the one decimal place shown
            // above the slider.
            Slider(temperature.floatValue, { temperature.floatValue = (it * 10).roundToInt() / 10f }, valueRange = 0f..2f,
                modifier = Modifier.semantics { contentDescription = "温度" })
            Text("Top P %.2f".format(topP.floatValue))
            // The slider snaps to steps of 0.05. For example, 0.33 times 20 is 6.6, which rounds
            // to 7, so the value becomes 0.35. The label above shows two decimals so that steps
            // such as 0.35 display in full.
            Slider(topP.floatValue, { topP.floatValue = (it * 20).roundToInt() / 20f }, valueRange = 0f..1f,
                modifier = Modifier.semantics { contentDescription = "Top P" })
            OutlinedTextField(maxTokensText.value, { maxTokensText.value = it }, label = { Text("最大输出 tokens") }, modifier = Modifier.fillMaxWidth())
            Text("上下文消息数 ${contextLimit.intValue}")
            // The slider works in floats, so the value is rounded to whole messages, for example
            // 37.6 becomes 38. Its range keeps the count between 1 and 100.
            Slider(contextLimit.intValue.toFloat(), { contextLimit.intValue = it.roundToInt() }, valueRange = 1f..100f,
                modifier = Modifier.semantics { contentDescription = "上下文消息数" })
            Button(
                onClick = ParametersBottomSheetApplyAction(onUpdateParameters, onDismiss, modelValue, temperature, topP, maxTokensText, contextLimit),
                modifier = Modifier.fillMaxWidth(),
            ) { Text("应用") }
        }
    }
}

/** The character's story: its relationship standing and the remembered moments, newest first. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun StorylineSheet(character: CharacterCardEntity, uiState: ChatUiState, onDismiss: () -> Unit) {
    // The story state can be missing for this character, and in that case the relationship line is
    // skipped. Missing logs become an empty list.
    val state = uiState.characterStoryStates[character.id]
    val logs = uiState.characterStoryLogs[character.id].orEmpty()
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier.padding(horizontal = 20.dp).padding(bottom = 24.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            SheetTitle("剧情回顾 · ${character.name}")
            // The placeholder appears only when there is neither a state nor any log entry.
            if (state == null && logs.isEmpty()) Text("还没有剧情记录", color = MaterialTheme.colorScheme.onSurfaceVariant)
            state?.let {
                // A blank anchor is shown as 初识. The summary line appears only when it has text.
                Text("关系：${it.anchor.ifBlank { "初识" }} · 好感 ${it.affection} · 信任 ${it.trust} · 张力 ${it.tension}")
                if (it.summary.isNotBlank()) Text(it.summary)
            }
            // Entries are shown in the order the list already has; nothing here sorts them.
            logs.forEach { entry ->
                Column {
                    Text(entry.label, fontWeight = FontWeight.SemiBold)
                    Text(entry.summary, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** Edits the character's own prompts or the user persona this character sees. */
@Composable
internal fun PersonaEditorDialog(
    character: CharacterCardEntity,
    activeEditorScreen: MutableState<CharacterEditorScreen>,
    onUpdateCharacter: (CharacterCardEntity) -> Unit,
) {
    // Only CharacterPersona opens the character editor. Any other value, including None, shows the
    // user-persona field.
    val isCharacter = activeEditorScreen.value == CharacterEditorScreen.CharacterPersona
    // The drafts have no keys, so they copy the character's values when the dialog enters
    // composition and keep the user's edits across recompositions.
    val systemPrompt = remember { mutableStateOf(character.systemPrompt) }
    val description = remember { mutableStateOf(character.description) }
    val scenario = remember { mutableStateOf(character.scenario) }
    val userPersona = remember { mutableStateOf(character.userPersona) }
    // One close action serves the dismiss request, the cancel button and the end of a save. It
    // resets the screen to None, and that value hides the dialog.
    val close = { activeEditorScreen.value = CharacterEditorScreen.None }
    AlertDialog(
        onDismissRequest = close,
        title = { Text(if (isCharacter) "角色人设" else "我的人设") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                if (isCharacter) {
                    OutlinedTextField(systemPrompt.value, { systemPrompt.value = it }, label = { Text("系统提示词") })
                    OutlinedTextField(description.value, { description.value = it }, label = { Text("角色设定") })
                    OutlinedTextField(scenario.value, { scenario.value = it }, label = { Text("场景") })
                } else {
                    OutlinedTextField(userPersona.value, { userPersona.value = it }, label = { Text("我在这段对话中的人设") })
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                onUpdateCharacter(
                    if (isCharacter) {
                        // Only the fields of the mode being edited are replaced, so the other
                        // mode's fields keep the character's current values.
                        character.copy(systemPrompt = systemPrompt.value, description = description.value, scenario = scenario.value)
                    } else {
                        // Either copy is then stamped with a new updatedAt before it is handed to
                        // onUpdateCharacter. The dialog closes only after that call returns.
                        character.copy(userPersona = userPersona.value)
                    }.copy(updatedAt = System.currentTimeMillis())
                )
                close()
            }) { Text("保存") }
        },
        dismissButton = { TextButton(onClick = close) { Text("取消") } },
    )
}
