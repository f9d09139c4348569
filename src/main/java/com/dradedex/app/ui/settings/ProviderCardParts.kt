package com.dradedex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dradedex.app.data.db.entity.SavedModelEntity
import com.dradedex.app.data.remote.ProviderAccountInfo

/** The provider with the trimmed text of the card's edit fields, as the details panel saves it. */
internal fun SavedModelEntity.withEdits(name: MutableState<String>, url: MutableState<String>, key: MutableState<String>) =
    copy(name = name.value.trim(), baseUrl = url.value.trim(), apiKey = key.value.trim())

/** Address, key and model count of a provider, the key shown by its last four characters. */
@Composable
internal fun ProviderCardHeader(provider: SavedModelEntity) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(provider.baseUrl.ifBlank { "未填写接口地址" }, style = MaterialTheme.typography.bodySmall)
        Text(
            "Key ${if (provider.apiKey.isBlank()) "未填写" else "••••" + provider.apiKey.takeLast(4)} · 模型 ${provider.modelCount} 个",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun WebSearchSupportBadge(supported: Boolean, text: String) {
    Surface(
        shape = RoundedCornerShape(10.dp),
        color = if (supported) Color(0xFFD1FAE5) else MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = if (supported) Color(0xFF047857) else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** A model chip's text, with the web search label when the model searches by itself. */
@Composable
internal fun ModelChipLabel(model: String, search: WebSearchSupport) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(model, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (search.supported) {
            Text(search.label, style = MaterialTheme.typography.labelSmall, color = Color(0xFF047857))
        }
    }
}

/** Saves the card's edits, then tests the connection with them; the outcome lands in testResult. */
internal class TestProviderAction(
    private val provider: SavedModelEntity,
    private val onUpdateProvider: (SavedModelEntity) -> Unit,
    private val onTest: (SavedModelEntity, (String?) -> Unit) -> Unit,
    private val editedName: MutableState<String>,
    private val editedUrl: MutableState<String>,
    private val editedKey: MutableState<String>,
    private val testResult: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val updated = provider.withEdits(editedName, editedUrl, editedKey)
        onUpdateProvider(updated)
        testResult.value = "正在测试连接…"
        onTest(updated) { testResult.value = it }
    }
}

/** Saves the card's edits, then fetches the model list with them; the outcome lands in testResult. */
internal class FetchModelsAction(
    private val provider: SavedModelEntity,
    private val onUpdateProvider: (SavedModelEntity) -> Unit,
    private val onFetchModels: (SavedModelEntity, (String?) -> Unit) -> Unit,
    private val editedName: MutableState<String>,
    private val editedUrl: MutableState<String>,
    private val editedKey: MutableState<String>,
    private val testResult: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val updated = provider.withEdits(editedName, editedUrl, editedKey)
        onUpdateProvider(updated)
        testResult.value = "正在拉取模型…"
        onFetchModels(updated) { testResult.value = it }
    }
}

/**
 * Saves the card's edits, then asks for the account balance with them. The balance or the error
 * replaces the other, and an earlier test text is cleared, so only the latest outcome shows.
 */
internal class QueryAccountAction(
    private val provider: SavedModelEntity,
    private val onUpdateProvider: (SavedModelEntity) -> Unit,
    private val onQueryProviderAccount: (SavedModelEntity, (Result<ProviderAccountInfo>) -> Unit) -> Unit,
    private val editedName: MutableState<String>,
    private val editedUrl: MutableState<String>,
    private val editedKey: MutableState<String>,
    private val testResult: MutableState<String?>,
    private val accountInfo: MutableState<ProviderAccountInfo?>,
    private val accountError: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val updated = provider.withEdits(editedName, editedUrl, editedKey)
        onUpdateProvider(updated)
        testResult.value = null
        onQueryProviderAccount(updated) { result ->
            accountInfo.value = result.getOrNull()
            accountError.value = result.exceptionOrNull()?.let { it.message ?: it.toString() }
        }
    }
}

internal class DeleteProviderAction(
    private val onDelete: (SavedModelEntity) -> Unit,
    private val provider: SavedModelEntity,
) : () -> Unit {
    override fun invoke() {
        onDelete(provider)
    }
}
