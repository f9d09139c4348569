/*
 * Renders an editable detail panel for one saved model provider in the settings screen. The caller
 * owns the name, URL and key text states and the test-result state; this code reads and writes
 * them directly. Pressing the button first hands a trimmed copy of the provider to the update
 * callback, then starts a model fetch and stores its result message. Fetched model names come from
 * the UI state keyed by provider id and are shown as selectable chips, each tagged by a native
 * web-search check.
 */
package com.dradedex.app.ui.settings

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.viewmodel.SettingsUiState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@OptIn(ExperimentalLayoutApi::class, ExperimentalFoundationApi::class)
@Composable
internal fun ProviderDetailContent(
    editedName: MutableState<String>,
    editedUrl: MutableState<String>,
    editedKey: MutableState<String>,
    provider: SavedModelEntity,
    onUpdateProvider: (SavedModelEntity) -> Unit,
    onFetchModels: (SavedModelEntity, (String?) -> Unit) -> Unit,
    uiState: SettingsUiState,
    testResult: MutableState<String?>,
    onSelectModel: (SavedModelEntity, String) -> Unit,
    clipboardManager: ClipboardManager,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        modifier = Modifier.padding(14.dp),
    ) {
        Text("服务商详情", fontWeight = FontWeight.SemiBold)
        // Each field writes raw keystrokes straight into the caller's state, so surrounding spaces
        // are kept while typing; trimming happens only when the button is pressed.
        OutlinedTextField(
            value = editedName.value,
            onValueChange = { editedName.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("名称") },
            singleLine = true,
        )
        OutlinedTextField(
            value = editedUrl.value,
            onValueChange = { editedUrl.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("接口地址") },
            singleLine = true,
        )
        // The password transformation only masks what is drawn; the stored key text is unchanged.
        OutlinedTextField(
            value = editedKey.value,
            onValueChange = { editedKey.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("API Key") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        Text(
            "模型数: ${provider.modelCount}",
            style = MaterialTheme.typography.bodySmall,
        )
        // Any timestamp of zero or below counts as never fetched. Otherwise it is formatted as
        // month-day hour:minute in the device's default locale and time zone.
        Text(
            if (provider.lastRefreshAt > 0) {
                "上次刷新: ${SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(provider.lastRefreshAt))}"
            } else {
                "尚未拉取模型"
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Update runs before fetch, and both are built from the current field text rather than
        // from the provider as passed in. The fetch callback assigns its string straight to
        // testResult, so a null result clears any earlier message.
        Button(
            onClick = {
                onUpdateProvider(
                    provider.copy(
                        name = editedName.value.trim(),
                        baseUrl = editedUrl.value.trim(),
                        apiKey = editedKey.value.trim(),
                    )
                )
                onFetchModels(provider.withEdits(editedName, editedUrl, editedKey)) { result ->
                    testResult.value = result
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
        ) {
            Text("保存并拉取模型")
        }
        // A provider id with no entry in the map becomes an empty list and gets the placeholder
        // text instead of an empty chip row.
        uiState.providerModels[provider.id].orEmpty().let { models ->
            if (models.isEmpty()) {
                Text(
                    "还没有拉到这个服务商的模型列表",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                Text("已拉取模型", fontWeight = FontWeight.SemiBold)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // At most 24 chips are drawn; with 30 fetched models, the last 6 get no chip
                    // here. The web-search check is recomputed for each chip on every
                    // recomposition from the provider's saved name and base URL, not from the
                    // edited fields.
                    models.take(24).forEach { model ->
                        val search = detectNativeWebSearchSupport(
                            model = model,
                            providerName = provider.name,
                            baseUrl = provider.baseUrl,
                        )
                        // Selection compares only the model name string with the UI state, so the
                        // provider is not part of the match. The long-press handler copies the
                        // name and then selects the model as well, so a long press never leaves
                        // the chip unselected.
                        FilterChip(
                            selected = uiState.selectedModel == model,
                            onClick = { onSelectModel(provider, model) },
                            label = { ModelChipLabel(model = model, search = search) },
                            // Long press copies the model name to the clipboard
                            modifier = Modifier.combinedClickable(
                                onClick = { onSelectModel(provider, model) },
                                onLongClick = {
                                    clipboardManager.setText(AnnotatedString(model))
                                    onSelectModel(provider, model)
                                },
                            ),
                        )
                    }
                }
            }
        }
    }
}
