/*
 * Each property holds one composable lambda, built once with the object, which gives the home
 * screen stable slot arguments for its scan action, section headers, footer, empty-search message
 * and search field. Text is resolved through stringResource at composition, so it tracks the
 * current locale. The scan action comes in two forms: scanLabel and scanIcon as separate slots,
 * and scanButtonContent, which lays out both in a single row.
 */
package com.weldavio.scan.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Clear
import androidx.compose.material.icons.rounded.DocumentScanner
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.weldavio.scan.R

// Shared, capture-free composable lambdas used by the home screen.
object HomeScreenSlots {

    /**
     * Uses the labelLarge style, while scanButtonContent shows the same string in the default
     * style.
     */
    internal val scanLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.scan_document), style = MaterialTheme.typography.labelLarge)
    }

    /**
     * The description is null because the scan text in scanLabel already names the action.
     */
    internal val scanIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.DocumentScanner, null)
    }

    /**
     * Both section headers pass a resolved string to SectionTitle and differ only in that string.
     */
    internal val recentTitle: @Composable () -> Unit = {
        SectionTitle(stringResource(R.string.recent))
    }

    internal val foldersTitle: @Composable () -> Unit = {
        SectionTitle(stringResource(R.string.folders))
    }

    /**
     * Wraps Footer() so it can be handed over as a slot value.
     */
    internal val footer: @Composable () -> Unit = {
        Footer()
    }

    /**
     * Fills the width, adds 32dp padding on every side and centres the text, so the message sits
     * centred across the full width.
     */
    internal val noResults: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.no_results),
            modifier = Modifier.fillMaxWidth().padding(32.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyLarge
        )
    }

    internal val searchHint: @Composable () -> Unit = {
        Text(stringResource(R.string.search_hint))
    }

    internal val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Search, null)
    }

    /**
     * This is labelled so screen readers announce the clear action. The searchIcon is
     * decorative and stays unlabelled.
     */
    internal val clearIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Clear, stringResource(R.string.clear))
    }

    /**
     * The RowScope receiver means this can only be invoked from a row-based slot, such as a
     * button's content. It lays out an unlabelled 18dp icon, an 8dp gap, and then the scan text
     * that names the action.
     */
    internal val scanButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.DocumentScanner, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.scan_document))
    }
}
