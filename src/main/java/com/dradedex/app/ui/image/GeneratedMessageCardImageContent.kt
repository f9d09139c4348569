/*
 * Renders a generated-image card: the image at `path`, loaded asynchronously, cropped to full
 * width and 260dp height, above a wrapping row of Save and Continue buttons. The class is a
 * composable function object, so its four constructor values are fixed when it is built and
 * `invoke` only lays them out. Save calls `onSaveImage` with `path`. Continue calls
 * `onContinueFromImage` with `message` and the same `path`.
 */
package com.dradedex.app.ui.image

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.dradedex.app.viewmodel.ImageConversationItem

internal class GeneratedMessageCardImageContent(
    private val path: String,
    private val onSaveImage: (String) -> Unit,
    private val onContinueFromImage: (ImageConversationItem, String) -> Unit,
    private val message: ImageConversationItem,
) : @Composable () -> Unit {
    /**
     * `FlowRow` needs the `ExperimentalLayoutApi` opt-in; without it this does not compile.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Image
            AsyncImage(
                model = path,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(260.dp),
                contentScale = ContentScale.Crop,
            )
            // Action row
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // `remember` keyed on `onSaveImage` and `path` keeps the same `SaveImageAction`
                // across recompositions and builds a new one only when either key changes.
                Button(
                    onClick = remember(onSaveImage, path) { SaveImageAction(onSaveImage, path) },
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(text = "Save")
                }
                // Not wrapped in `remember`, so each composition passes a freshly built
                // `ContinueFromImageAction` to this button.
                Button(
                    onClick = ContinueFromImageAction(onContinueFromImage, message, path),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(text = "Continue")
                }
            }
        }
    }
}
