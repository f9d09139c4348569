package com.dradedex.app.ui.character

/**
 * Turns a list index into the key of the item at that index.
 */
internal class ItemKeyLambda(
    val key: (Any?) -> Any,
    val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key.invoke(items[p1])
}
