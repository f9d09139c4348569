/*
 * Builds a layout callback that writes the element's measured height, in pixels, into the shared
 * state on each call.
 */
package com.dradedex.app.ui.character

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.LayoutCoordinates

internal fun InputBarHeightReporter(inputBarHeightPx: MutableState<Int>): (LayoutCoordinates) -> Unit {
    return { coordinates ->
        inputBarHeightPx.value = coordinates.size.height
    }
}
