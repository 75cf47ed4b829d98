package com.weldavio.scan.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.weldavio.scan.R

// Shared, capture-free composable lambdas used by the settings screen.
object SettingsScreenSlots {

    internal val title: @Composable () -> Unit = {
        Text(stringResource(R.string.settings))
    }

    /**
     * This is labelled because nothing else names the back action for screen readers.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back))
    }

    internal val smartEngineInfo: @Composable () -> Unit = {
        InfoRow(Icons.Rounded.Lock, stringResource(R.string.smart_engine_body))
    }

    /**
     * The LazyItemScope receiver makes this usable only as lazy list item content. It reads
     * smartEngineInfo when it runs, so the section body is the lock info row.
     */
    internal val smartEngineSection: @Composable LazyItemScope.() -> Unit = {
        Section(stringResource(R.string.smart_engine), smartEngineInfo)
    }

    /**
     * This uses the same 18dp icon and 8dp gap layout as the home screen's scan row. The Public
     * icon has a null description, so the text is what gets announced.
     */
    internal val byWeldavioRow: @Composable RowScope.() -> Unit = {
        Icon(Icons.Rounded.Public, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        Text(stringResource(R.string.by_weldavio))
    }
}
