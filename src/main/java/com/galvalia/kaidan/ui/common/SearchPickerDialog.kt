package com.galvalia.kaidan.ui.common

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay

/**
 * Full-screen search picker: owns the query, runs [onSearch] 300 ms after the last keystroke and
 * lists the results with [row]; [itemKey] keys the rows; [scannable] offers the camera scan.
 */
@Composable
fun <T> SearchPickerDialog(
    title: String,
    hint: String,
    onSearch: suspend (String) -> Result<List<T>>,
    itemKey: (T) -> String,
    onDismiss: () -> Unit,
    onPick: (T) -> Unit,
    scannable: Boolean = false,
    row: @Composable (item: T) -> Unit,
) {
    val context = LocalContext.current
    val query = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val results = remember { mutableStateOf(emptyList<T>()) }
    val error = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(query.value) {
        delay(300)
        loading.value = true
        onSearch(query.value.trim())
            .onSuccess { results.value = it; error.value = null }
            .onFailure { error.value = it.message }
        loading.value = false
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            SearchPickerDialogContent(
                context, query, loading, results, error, title, hint, scannable, row, itemKey, onDismiss, onPick,
            )()
        }
    }
}
