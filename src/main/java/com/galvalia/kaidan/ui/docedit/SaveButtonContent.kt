/*
 * Draws the inside of a save button in one of two states, chosen by the saving flag. While saving,
 * it shows a small white progress spinner. Otherwise it shows a check icon, a 6 dp gap and a bold
 * label. As a RowScope extension, it has to be called inside a Row-based content slot.
 */
package com.galvalia.kaidan.ui.docedit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvalia.kaidan.util.tr

@Composable
internal fun RowScope.SaveButtonContent(saving: Boolean) {
    if (saving) {
        // The spinner replaces both the icon and the label, so no text shows while saving. Its
        // white colour is set explicitly rather than taken from the theme.
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
    } else {
        Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text(tr("保存单据", "Save"), fontWeight = FontWeight.Bold)
    }
}
