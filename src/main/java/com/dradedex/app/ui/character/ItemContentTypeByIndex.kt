/*
 * Maps a list index to its item's content type through the supplied function.
 */
package com.dradedex.app.ui.character

internal class ItemContentTypeByIndex(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
