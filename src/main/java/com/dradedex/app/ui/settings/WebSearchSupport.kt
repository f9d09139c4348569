package com.dradedex.app.ui.settings

/**
 * The label is kept whatever supported holds; nothing here ties them together.
 */
data class WebSearchSupport(val supported: Boolean, val label: String)
