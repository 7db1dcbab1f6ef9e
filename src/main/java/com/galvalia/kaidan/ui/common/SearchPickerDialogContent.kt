/*
 * Renders a full-height search picker whose state lives in MutableState holders supplied by the
 * caller: a title bar with a close button, a query field, a progress row and a lazy list of
 * results. The field writes each keystroke into query, so the caller observes query to run the
 * search and writes loading, results and error back; this class only reads those three. Calling
 * the instance as a composable draws the layout, tapping a row passes that item to onPick, and the
 * optional barcode scan writes its code into query or its message into error.
 */
package com.galvalia.kaidan.ui.common

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvalia.kaidan.R
import com.galvalia.kaidan.util.scanBarcode

/**
 * Generic over the item type T: row draws one item, and key, when non-null, gives each list entry
 * a stable identity so rows keep their state when the results are reordered.
 */
internal class SearchPickerDialogContent<T>(
    private val context: Context,
    private val query: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val results: MutableState<List<T>>,
    private val error: MutableState<String?>,
    private val title: String,
    private val placeholder: String,
    private val scannable: Boolean,
    private val row: @Composable (item: T) -> Unit,
    private val key: ((T) -> Any)?,
    private val onDismiss: () -> Unit,
    private val onPick: (T) -> Unit,
) {

    /**
     * Declared as an operator so a caller can draw the picker by calling the instance like a
     * composable function.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            ColumnContent()
        }
    }

    /**
     * Written as a ColumnScope extension so the title text and the list can use weight to share
     * the column's space.
     */
    @Composable
    private fun ColumnScope.ColumnContent() {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.primary)
                    .padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // weight(1f) lets the title take all width left over after the close button, which
            // keeps the button at the right edge.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            IconButton(onClick = onDismiss) {
                Icon(
                    imageVector = Icons.Default.Close,
                    contentDescription = stringResource(R.string.a11y_close),
                    tint = Color.White,
                )
            }
        }

        // There is no debouncing here, so any throttling of searches has to happen wherever query
        // is observed.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            placeholder = { Text(placeholder) },
            leadingIcon = {
                Icon(
                    imageVector = Icons.Default.Search,
                    contentDescription = null,
                )
            },
            // The scan button is only offered when the picker supports barcode input.
            trailingIcon =
                if (scannable) {
                    {
                        // A scanned code replaces the whole query instead of being appended, so a
                        // scan starts the same search path as typing, while a failure lands in
                        // error and shows at the top of the list.
                        IconButton(
                            onClick = {
                                scanBarcode(
                                    context = context,
                                    onResult = { code -> query.value = code },
                                    onError = { message ->
                                        error.value = message
                                    },
                                )
                            },
                        ) {
                            Icon(
                                imageVector = Icons.Default.PhotoCamera,
                                contentDescription = stringResource(R.string.a11y_scan),
                            )
                        }
                    }
                } else {
                    null
                },
            singleLine = true,
        )
        if (loading.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        } else {
            // This keeps a placeholder in the progress bar's slot so the layout below moves less
            // when loading switches.
            Spacer(modifier = Modifier.height(4.dp))
        }

        // weight(1f) gives the list only the height left after the header, field and progress row,
        // so it scrolls inside the column.
        LazyColumn(
            modifier = Modifier.weight(1f),
            content = lazyContent(),
        )
    }

    /**
     * The builder reads error, loading and results when the list content is built, so a change to
     * any of them rebuilds the items.
     */
    private fun lazyContent(): LazyListScope.() -> Unit =
        {
            error.value?.let { msg ->
                item {
                    Text(
                        text = msg,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.padding(16.dp),
                    )
                }
            }
            if (!loading.value && error.value == null && results.value.isEmpty()) {
                item {
                    Text(
                        text = "Type to search",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            items(results.value, key = key, contentType = { null }) { item ->
                Box(modifier = Modifier.fillMaxWidth().clickable { onPick(item) }) {
                    // Wrapping row in a clickable Box makes the whole row width a tap target for
                    // onPick, whatever row itself draws.
                    row(item)
                }
            }
        }
}
