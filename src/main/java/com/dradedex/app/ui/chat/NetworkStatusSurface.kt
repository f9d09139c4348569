/*
 * Draws the network status banner as a rounded surface pinned to the top center of the enclosing
 * box. Connected gets a narrower, flatter banner, and every other state gets a wider, more raised
 * one. The inner content comes from networkStatusContent, built from the same arguments.
 */
package com.dradedex.app.ui.chat

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun BoxWithConstraintsScope.NetworkStatusSurface(
    state: NetworkBannerState,
    containerColor: Color,
    onDismiss: () -> Unit,
    dotColorState: State<Color>,
    contentColor: Color,
) {
    Surface(
        modifier = Modifier.align(Alignment.TopCenter)
            .fillMaxWidth(if (state == NetworkBannerState.Connected) 0.72f else 0.92f)
            .widthIn(
                max = if (state == NetworkBannerState.Connected) {
                    280.dp
                } else {
                    420.dp
                }
            ),
        shape = RoundedCornerShape(20.dp),
        color = containerColor,
        tonalElevation = if (state == NetworkBannerState.Connected) 2.dp else 6.dp,
        shadowElevation = if (state == NetworkBannerState.Connected) 6.dp else 14.dp,
        border = null,
        content = networkStatusContent(state, onDismiss, dotColorState, contentColor)
    )
}
