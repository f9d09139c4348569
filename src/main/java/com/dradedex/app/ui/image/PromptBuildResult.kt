/*
 * Bundles four strings: a Chinese summary, an English prompt, an English negative prompt and a
 * launch URL.
 */
package com.dradedex.app.ui.image

data class PromptBuildResult(
    val chineseSummary: String,
    val englishPrompt: String,
    val negativePromptEnglish: String,
    val launchUrl: String
)
