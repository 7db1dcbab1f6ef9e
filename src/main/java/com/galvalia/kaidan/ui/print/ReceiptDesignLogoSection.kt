/*
 * Draws the logo part of a receipt design editor in Compose: a hint, a button that opens an image
 * picker, and, once a logo is set, a remove button plus width, alignment and shading controls.
 * Each control saves its change by setting d.value to a copy of the current ReceiptDesign with one
 * field changed. The caller reads d, so these edits reach it and trigger recomposition. The chosen
 * image is delivered to wherever the launcher was registered. This code only starts the picker.
 */
package com.galvalia.kaidan.ui.print

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.print.ReceiptDesign
import com.galvalia.kaidan.util.tr

/**
 * Emits its rows straight into the caller's layout scope. It reads all logo settings from d and
 * writes them back to d.
 */
@Composable
internal fun ReceiptDesignLogoSection(
    logoPicker: ManagedActivityResultLauncher<String, Uri?>,
    d: MutableState<ReceiptDesign>,
) {
    Text(
        tr(
            "印在单据最上方。用白色或透明背景、深色的 Logo 效果最好；彩色会转成黑白。",
            "Printed at the top of the receipt. A dark logo on a white or transparent background works best; colours are printed in black and white."
        ),
        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Launches the picker with the image MIME filter. The button takes equal width with Remove
        // when both are shown.
        OutlinedButton(
            onClick = { logoPicker.launch("image/*") },
            modifier = Modifier.weight(1f)
        ) { LogoPickerLabel(d) }
        // Remove appears only for a non-blank logo. Clearing it to "" also hides the settings
        // block below on the next recomposition, since that block uses the same test.
        if (d.value.logo.isNotBlank()) {
            OutlinedButton(onClick = { d.value = d.value.copy(logo = "") }, modifier = Modifier.weight(1f)) {
                Text(tr("移除", "Remove"))
            }
        }
    }
    if (d.value.logo.isNotBlank()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("宽度（纸宽 %）", "Width (% of paper)"), modifier = Modifier.weight(1f))
            // Steps down by 10 with a floor of 20. For example, 25 becomes 15, which is raised to
            // 20. The button is disabled at 20 or below.
            OutlinedButton(
                onClick = { d.value = d.value.copy(logoWidth = (d.value.logoWidth - 10).coerceAtLeast(20)) },
                modifier = Modifier.size(44.dp),
                contentPadding = PaddingValues(0.dp),
                enabled = d.value.logoWidth > 20
            ) { Text("−") }
            Text(
                "${d.value.logoWidth}%", modifier = Modifier.width(52.dp),
                fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center
            )
            // Steps up by 10 with a cap of 100. For example, 95 becomes 105, which is cut to 100.
            // The button is disabled at 100 or above.
            OutlinedButton(
                onClick = { d.value = d.value.copy(logoWidth = (d.value.logoWidth + 10).coerceAtMost(100)) },
                modifier = Modifier.size(44.dp),
                contentPadding = PaddingValues(0.dp),
                enabled = d.value.logoWidth < 100
            ) { Text("+") }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(tr("对齐", "Align"), modifier = Modifier.weight(1f))
            // Alignment is stored as "L", "C" or "R". Any other stored value leaves no chip
            // selected until one is tapped.
            FilterChip(d.value.logoAlign == "L", { d.value = d.value.copy(logoAlign = "L") }, label = { Text(tr("左", "Left")) })
            FilterChip(d.value.logoAlign == "C", { d.value = d.value.copy(logoAlign = "C") }, label = { Text(tr("中", "Centre")) })
            FilterChip(d.value.logoAlign == "R", { d.value = d.value.copy(logoAlign = "R") }, label = { Text(tr("右", "Right")) })
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(tr("深浅用点表现", "Shades as dots"))
                Text(
                    tr(
                        "适合照片、浅色 Logo；关掉 = 纯黑白，线条更清楚", "For photos and light colours; off = pure black / white, sharper lines"
                    ), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Stores the switch's new checked state directly as logoDither.
            Switch(d.value.logoDither, { d.value = d.value.copy(logoDither = it) })
        }
    }
}
