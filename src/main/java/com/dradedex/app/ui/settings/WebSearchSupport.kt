package com.dradedex.app.ui.settings

/**
 * The label is kept whatever supported holds; nothing here ties them together.
 */
data class WebSearchSupport(val supported: Boolean, val label: String)

/** Name parts of models and providers that search the web by themselves, with the label they get. */
private val nativeWebSearchMarkers = listOf(
    "search" to "搜索模型",
    "sonar" to "Perplexity",
    "perplexity" to "Perplexity",
    ":online" to "在线模型",
)

/**
 * Whether the model answers with its own web search: search-tuned model names, Perplexity and
 * OpenRouter's ":online" variants. The label names what matched, and is empty when nothing did.
 */
internal fun detectNativeWebSearchSupport(model: String, providerName: String, baseUrl: String): WebSearchSupport {
    val text = "$model $providerName $baseUrl".lowercase()
    val label = nativeWebSearchMarkers.firstOrNull { (marker, _) -> marker in text }?.second
    return WebSearchSupport(supported = label != null, label = label.orEmpty())
}
