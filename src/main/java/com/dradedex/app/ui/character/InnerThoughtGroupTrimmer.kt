/*
 * Returns a regex match's first capture group with surrounding whitespace trimmed.
 */
package com.dradedex.app.ui.character

import kotlin.text.MatchResult

internal object InnerThoughtGroupTrimmer : (MatchResult) -> String {
    override fun invoke(match: MatchResult): String = match.groupValues[1].trim()
}
