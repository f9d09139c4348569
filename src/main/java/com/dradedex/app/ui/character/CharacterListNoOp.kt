/*
 * A shared () -> Unit action whose invoke does nothing at all.
 */
package com.dradedex.app.ui.character

internal object CharacterListNoOp : Function0<Unit> {
    override operator fun invoke() {
    }
}
