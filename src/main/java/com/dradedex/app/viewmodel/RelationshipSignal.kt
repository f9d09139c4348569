/*
 * Describes one labelled relationship signal as affection, trust, tension and momentum amounts
 * defaulting to zero, plus strong flags.
 */
package com.dradedex.app.viewmodel

private data class RelationshipSignal(
    val label: String,
    val affection: Int = 0,
    val trust: Int = 0,
    val tension: Int = 0,
    val momentum: Int = 0,
    val strongPositive: Boolean = false,
    val strongNegative: Boolean = false
)
