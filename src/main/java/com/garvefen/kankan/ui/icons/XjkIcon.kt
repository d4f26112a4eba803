/*
 * Draws an IconGlyph as one text character centred in a square box, using the Ionicons or Material
 * Design Icons font loaded from app resources. The font size is the box size converted to sp, so
 * the glyph fills the box. Accessibility semantics depend on whether a description is passed.
 */
package com.garvefen.kankan.ui.icons

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.garvefen.kankan.R

internal val IoniconsFamily = FontFamily(Font(R.font.ionicons))

internal val MdiFamily = FontFamily(Font(R.font.materialdesignicons))

@Composable
fun XjkIcon(
    glyph: IconGlyph,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    tint: Color = LocalContentColor.current,
    size: Dp = 24.dp,
) {
    // Going through density cancels the user's font scale, so a 24.dp size gives a glyph 24dp tall
    // at any text-size setting.
    val fontSize = with(LocalDensity.current) { size.toSp() }
    val semanticModifier = if (contentDescription == null) {
        // A null description clears all semantics, so screen readers skip the icon.
        modifier.clearAndSetSemantics { }
    } else {
        modifier.semantics {
            this.contentDescription = contentDescription
            role = Role.Image
        }
    }
    Box(
        modifier = semanticModifier.size(size),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = glyph.text,
            color = tint,
            softWrap = false,
            maxLines = 1,
            style = TextStyle(
                fontFamily = glyph.family,
                fontSize = fontSize,
                lineHeight = fontSize,
                textAlign = TextAlign.Center,
            ),
        )
    }
}
