package com.galvalia.kaidan.ui.common

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.util.tr

/** Red card with an error text. */
@Composable
fun ErrorCard(message: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.error,
        ),
    ) { Text(message, Modifier.padding(14.dp), style = MaterialTheme.typography.bodyMedium) }
}

/** Error card for a failed load. */
@Composable
fun LoadErrorCard(message: String) = ErrorCard(tr("读取失败：", "Failed to load: ") + message)
