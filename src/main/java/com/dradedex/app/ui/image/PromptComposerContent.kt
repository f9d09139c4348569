/*
 * Draws a card for managing reference images: a title and a description, then controls that depend
 * on whether `uiState.referenceImages` is empty. With images present, it shows one removable chip
 * per attachment followed by add and clear buttons; with none, it shows only an add button. The
 * composable holds no state of its own. It reads the list from `uiState` and reports every action
 * through its three callbacks, so the caller must update `uiState` for the card to recompose with
 * the change.
 */
package com.dradedex.app.ui.image

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dradedex.app.R
import com.dradedex.app.ui.theme.HanaCard
import com.dradedex.app.viewmodel.ImageGenerationUiState

/**
 * The opt-in is required because `FlowRow` belongs to the experimental layout API.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PromptComposer(
    uiState: ImageGenerationUiState,
    onPickReferenceImages: () -> Unit,
    onRemoveReferenceImage: (String) -> Unit,
    onClearReferenceImages: () -> Unit
) {
    HanaCard {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.image_reference_title), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(
                stringResource(R.string.image_reference_desc),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // This branch picks between the two layouts, so the clear button only appears when
            // there is at least one image to clear.
            if (uiState.referenceImages.isNotEmpty()) {
                // With `maxItemsInEachRow` set to `Int.MAX_VALUE`, the row has no item limit and
                // wraps only when the available width runs out; for example, five chips wrap
                // wherever the next one no longer fits.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    maxItemsInEachRow = Int.MAX_VALUE
                ) {
                    // Each chip sits on a rounded surface at 0.65 alpha. The remove lambda
                    // captures `attachment.id`, so removal goes by id rather than list position.
                    uiState.referenceImages.forEach { attachment ->
                        Surface(
                            shape = RoundedCornerShape(14.dp),
                            color = MaterialTheme.colorScheme.surface.copy(alpha = 0.65f)
                        ) {
                            ReferenceImageChip(
                                attachment = attachment,
                                onRemove = { onRemoveReferenceImage(attachment.id) }
                            )
                        }
                    }
                }
                // The two buttons have a `FlowRow` of their own, so on a narrow screen they can
                // wrap without mixing into the chip rows above.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    maxItemsInEachRow = Int.MAX_VALUE
                ) {
                    Button(
                        onClick = onPickReferenceImages,
                        shape = RoundedCornerShape(14.dp)
                    ) {
                        Icon(Icons.Outlined.AddPhotoAlternate, contentDescription = stringResource(R.string.cd_reference_images))
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.image_reference_add))
                    }
                    Button(
                        onClick = onClearReferenceImages,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors()
                    ) {
                        Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.cd_clear))
                        Spacer(Modifier.width(6.dp))
                        Text(stringResource(R.string.common_clear))
                    }
                }
            } else {
                // The empty-state add button calls the same `onPickReferenceImages` callback but
                // uses the `cd_add_image` content description instead of `cd_reference_images`.
                Button(
                    onClick = onPickReferenceImages,
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Icon(Icons.Outlined.AddPhotoAlternate, contentDescription = stringResource(R.string.cd_add_image))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.image_reference_add))
                }
            }
        }
    }
}
