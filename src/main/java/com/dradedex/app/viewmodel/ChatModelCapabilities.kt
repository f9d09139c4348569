package com.dradedex.app.viewmodel

/** True when the model name contains one of the keywords, ignoring case. */
internal fun detectModelCapability(model: String, keywords: List<String>): Boolean =
    model.isNotBlank() && keywords.any { model.contains(it, ignoreCase = true) }

/** Name fragments of models that read images. */
internal fun multimodalModelKeywords(): List<String> =
    listOf("vision", "gpt-4o", "gpt-4.1", "gpt-5", "claude-3", "claude-sonnet", "gemini", "-vl", "glm-4v", "pixtral")

/** Name fragments of models that call tools. */
internal fun toolCapableModelKeywords(): List<String> =
    listOf("gpt-4", "gpt-5", "claude", "gemini", "qwen", "deepseek-chat", "glm-4", "mistral")
