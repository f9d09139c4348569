/*
 * Ignores the given character card and does nothing, as a (CharacterCardEntity) -> Unit.
 */
package com.dradedex.app.ui.character

import com.dradedex.app.data.db.entity.CharacterCardEntity

internal object CharacterCardCallback1 : Function1<CharacterCardEntity, Unit> {
    override operator fun invoke(character: CharacterCardEntity) {
    }
}
