/*
 * Draws the body of one provider card on the settings screen: a status row, a summary header, a
 * row of action buttons, and the detail editor when the card is expanded. The function keeps no
 * state of its own. The edited name, URL and key, the test result and the account info and error
 * are MutableState holders owned by the caller. Those same holders go to the action objects behind
 * the buttons and to ProviderDetailContent. What appears depends only on provider.isActive,
 * webSearchSupport.supported and isExpanded.
 */
package com.dradedex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.data.remote.ProviderAccountInfo
import com.dradedex.app.viewmodel.SettingsUiState

/**
 * The test, fetch and account callbacks take a second lambda, so the caller can hand back a result
 * later instead of returning one. The edited holders and testResult are given to every action
 * except delete, and to the detail panel. accountInfo and accountError go only to the account
 * query action.
 */
@Composable
internal fun ProviderCardContent(
    isExpanded: Boolean,
    provider: SavedModelEntity,
    webSearchSupport: WebSearchSupport,
    editedName: MutableState<String>,
    editedUrl: MutableState<String>,
    editedKey: MutableState<String>,
    onUpdateProvider: (SavedModelEntity) -> Unit,
    onTest: (SavedModelEntity, (String?) -> Unit) -> Unit,
    onFetchModels: (SavedModelEntity, (String?) -> Unit) -> Unit,
    onQueryProviderAccount: (SavedModelEntity, (Result<ProviderAccountInfo>) -> Unit) -> Unit,
    onDelete: (SavedModelEntity) -> Unit,
    testResult: MutableState<String?>,
    accountInfo: MutableState<ProviderAccountInfo?>,
    accountError: MutableState<String?>,
    uiState: SettingsUiState,
    onSelectModel: (SavedModelEntity, String) -> Unit,
    clipboardManager: ClipboardManager,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The status row holds an active dot, the name and a hint, the web search badge, and a
        // selected tag that appears only for the active provider.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A 99dp corner radius on a 12dp box is more than half its size, so the dot is drawn
            // as a full circle.
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .clip(RoundedCornerShape(99.dp))
                    .background(
                        if (provider.isActive) {
                            Color(0xFF10B981)
                        } else {
                            MaterialTheme.colorScheme.outlineVariant
                        }
                    ),
            )
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) lets the text column take whatever width is left, which keeps the badge
            // and the selected tag at the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = provider.name,
                    fontWeight = FontWeight.SemiBold,
                )
                // The active card's hint says it is the current source and that opening it manages
                // models and image settings. An inactive card's hint says tapping switches to this
                // provider.
                Text(
                    text = if (provider.isActive) {
                        "当前连接源 · 点开管理模型和生图配置"
                    } else {
                        "点击卡片切换到这个服务商"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The badge label follows the supported flag. It reads native web search when true and
            // not supported when false.
            WebSearchSupportBadge(
                supported = webSearchSupport.supported,
                text = if (webSearchSupport.supported) "原生联网搜索" else "不支持联网",
            )
            // The selected tag is drawn only for the active provider, so at most this one card
            // shows it.
            if (provider.isActive) {
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xFF111827),
                ) {
                    Text(
                        text = "已选中",
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                        color = Color(0xFF1B998B),
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.28f),
        ) {
            ProviderCardHeader(provider = provider)
        }

        // Top alignment keeps the buttons lined up by their top edge even if a label wraps to a
        // different height.
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // remember keeps one handler instance across recompositions and builds a new one only
            // when a listed key changes, such as a new provider entity or new callbacks. onClick
            // expects a () -> Unit, so TestProviderAction must be callable as one.
            val handleTest = remember(editedName, editedUrl, editedKey, provider, onUpdateProvider, onTest) {
                TestProviderAction(
                    provider = provider,
                    onUpdateProvider = onUpdateProvider,
                    onTest = onTest,
                    editedName = editedName,
                    editedUrl = editedUrl,
                    editedKey = editedKey,
                    testResult = testResult,
                )
            }
            // Each of the three text buttons has weight(1f), so they share the width left after
            // the delete icon equally.
            Button(
                onClick = handleTest,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF111827)),
            ) {
                Text("测试连接")
            }
            // The fetch handler uses the same keys as the test handler, with onFetchModels in
            // place of onTest. It also gets the same testResult holder.
            val handleFetch = remember(editedName, editedUrl, editedKey, provider, onUpdateProvider, onFetchModels) {
                FetchModelsAction(
                    provider = provider,
                    onUpdateProvider = onUpdateProvider,
                    onFetchModels = onFetchModels,
                    editedName = editedName,
                    editedUrl = editedUrl,
                    editedKey = editedKey,
                    testResult = testResult,
                )
            }
            Button(
                onClick = handleFetch,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.secondaryContainer,
                ),
            ) {
                Text("获取模型")
            }
            // The account query handler is the only one given accountInfo and accountError, in
            // addition to the shared edited holders and testResult.
            val handleQueryAccount =
                remember(
                    editedName,
                    editedUrl,
                    editedKey,
                    provider,
                    onUpdateProvider,
                    onQueryProviderAccount,
                ) {
                QueryAccountAction(
                    provider = provider,
                    onUpdateProvider = onUpdateProvider,
                    onQueryProviderAccount = onQueryProviderAccount,
                    editedName = editedName,
                    editedUrl = editedUrl,
                    editedKey = editedKey,
                    testResult = testResult,
                    accountInfo = accountInfo,
                    accountError = accountError,
                )
            }
            Button(
                onClick = handleQueryAccount,
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.tertiaryContainer,
                ),
            ) {
                Text("查余额")
            }
            // Delete uses none of the edited fields, so it is keyed only on onDelete and provider.
            val handleDelete = remember(onDelete, provider) {
                DeleteProviderAction(
                    onDelete = onDelete,
                    provider = provider,
                )
            }
            IconButton(
                onClick = handleDelete,
            ) {
                // contentDescription gives screen readers a label for the icon-only button.
                Icon(Icons.Filled.Delete, contentDescription = "删除")
            }
        }

        // A collapsed card still shows the status row, header and buttons. Only the editor panel
        // depends on isExpanded.
        if (isExpanded) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f),
            ) {
                // The panel gets the same edited holders and testResult as the buttons, plus
                // onFetchModels, uiState and onSelectModel for choosing a model.
                ProviderDetailContent(
                    editedName = editedName,
                    editedUrl = editedUrl,
                    editedKey = editedKey,
                    provider = provider,
                    onUpdateProvider = onUpdateProvider,
                    onFetchModels = onFetchModels,
                    uiState = uiState,
                    testResult = testResult,
                    onSelectModel = onSelectModel,
                    clipboardManager = clipboardManager,
                )
            }
        }
    }
}
