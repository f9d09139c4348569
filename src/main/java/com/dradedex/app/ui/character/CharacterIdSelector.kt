/*
 * Extracts a character card's id, typed as Any, as a reusable singleton function object.
 */
package com.dradedex.app.ui.character

import com.dradedex.app.data.db.entity.CharacterCardEntity

internal object CharacterIdSelector : (CharacterCardEntity) -> Any {
    override fun invoke(character: CharacterCardEntity): Any {
        return character.id
    }
}
