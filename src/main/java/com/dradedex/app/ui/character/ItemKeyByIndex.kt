/*
 * Maps a list index to its item's key through the supplied function.
 */
package com.dradedex.app.ui.character

internal class ItemKeyByIndex(
    val key: (Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
