/*
 * Maps a character card to the text shown for it: its name, unchanged.
 */
package com.dradedex.app.ui.character

import com.dradedex.app.data.db.entity.CharacterCardEntity

internal object CharacterNameLabel : Function1<CharacterCardEntity, CharSequence> {
    override fun invoke(character: CharacterCardEntity): CharSequence {
        return character.name
    }
}
