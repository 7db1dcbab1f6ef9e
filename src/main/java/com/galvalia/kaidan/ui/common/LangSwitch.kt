package com.galvalia.kaidan.ui.common

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.galvalia.kaidan.util.I18n
import com.galvalia.kaidan.util.Lang

/** Top-bar switch between Chinese and English; shows the language it switches to. */
@Composable
fun LangSwitch() {
    TextButton(onClick = { I18n.toggle() }) {
        Text(if (I18n.lang == Lang.ZH) "EN" else "中文", color = Color.White)
    }
}
