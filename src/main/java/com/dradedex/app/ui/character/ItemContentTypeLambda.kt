package com.dradedex.app.ui.character

/**
 * Turns a list index into the item's content type, which may be null.
 */
internal class ItemContentTypeLambda(
    val contentType: (Any?) -> Any?,
    val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType.invoke(items[p1])
}
