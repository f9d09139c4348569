/*
 * Content-type function that returns 30 for every index, so all items share one type.
 */
package com.dradedex.app.ui.chat

internal object ChatScreenFixedItemType : (Int) -> Int {
    override fun invoke(value: Int): Int = 30
}
