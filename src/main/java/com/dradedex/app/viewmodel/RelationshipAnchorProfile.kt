/*
 * Holds baseline intimacy, trust and tension scores, plus prompt and event text, for one anchor.
 */
package com.dradedex.app.viewmodel

private data class RelationshipAnchorProfile(
    val anchor: String,
    val intimacyBaseline: Int,
    val trustBaseline: Int,
    val tensionBaseline: Int,
    val promptHint: String,
    val eventSummary: String
)
