/*
 * Shows one reference image as a row of a small cropped thumbnail, its name and a close button.
 * The chip only reports the tap through onRemove and keeps no state.
 */
package com.dradedex.app.ui.image

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.dradedex.app.ui.chat.ChatAttachment

/** A reference image of the prompt composer: thumbnail, name and a remove button. */
@Composable
internal fun ReferenceImageChip(attachment: ChatAttachment, onRemove: () -> Unit) {
    Row(Modifier.padding(start = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The attachment path is handed to Coil as the model. Crop fills the 36 dp rounded square
        // without distortion.
        AsyncImage(
            model = attachment.path,
            contentDescription = null,
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)),
            contentScale = ContentScale.Crop,
        )
        // Long names stay on one line, capped at 140 dp and cut with an ellipsis.
        Text(
            attachment.name,
            modifier = Modifier.padding(start = 8.dp).widthIn(max = 140.dp),
            style = MaterialTheme.typography.bodySmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The chip cannot tell which attachment is removed; the caller's lambda has to carry that.
        IconButton(onClick = onRemove) {
            Icon(Icons.Outlined.Close, contentDescription = "移除参考图")
        }
    }
}
