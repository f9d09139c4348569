/*
 * Forwards one conversation's id to the pin-toggle callback and holds no state of its own.
 */
package com.dradedex.app.ui.sidebar

import com.dradedex.app.data.db.entity.ConversationEntity

internal class TogglePinnedMenuAction(
    private val onTogglePinned: (String) -> Unit,
    private val conv: ConversationEntity
) : () -> Unit {
    override fun invoke() {
        onTogglePinned(conv.id)
    }
}
