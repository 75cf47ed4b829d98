package com.weldavio.scan.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.DocumentScanner
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.weldavio.scan.R

// Shared, capture-free composable lambdas used by the folder screen.
object FolderScreenSlots {

    /**
     * Icon-only controls like this one, rename and delete need a content description, or screen
     * readers announce nothing useful.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back))
    }

    internal val renameIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Edit, stringResource(R.string.rename))
    }

    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.DeleteOutline, stringResource(R.string.delete))
    }

    /**
     * This is decorative next to the scan text in scanLabel. A description here would duplicate the
     * spoken label.
     */
    internal val scanIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.DocumentScanner, null)
    }

    internal val scanLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.scan))
    }
}
