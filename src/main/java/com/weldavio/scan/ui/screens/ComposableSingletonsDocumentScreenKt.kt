package com.weldavio.scan.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CreateNewFolder
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.SwapHoriz
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.weldavio.scan.R

// Shared, capture-free composable lambdas used by the document screen.
object `ComposableSingletons$DocumentScreenKt` {

    /**
     * This icon stands alone as the back control, so it needs a spoken label for screen readers to
     * announce it.
     */
    internal val `lambda-1`: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back))
    }

    internal val `lambda-2`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Edit, stringResource(R.string.rename))
    }

    internal val `lambda-3`: @Composable () -> Unit = {
        Icon(Icons.Rounded.MoreVert, stringResource(R.string.more))
    }

    internal val `lambda-4`: @Composable () -> Unit = {
        Text(stringResource(R.string.move_to_folder))
    }

    /**
     * The description is null because this icon sits next to the move-to-folder text. Labelling it
     * too would make screen readers speak the action twice.
     */
    internal val `lambda-5`: @Composable () -> Unit = {
        Icon(Icons.Rounded.SwapHoriz, null)
    }

    internal val `lambda-6`: @Composable () -> Unit = {
        Text(stringResource(R.string.recognized_text))
    }

    internal val `lambda-7`: @Composable () -> Unit = {
        Icon(Icons.Rounded.TextFields, null)
    }

    /**
     * The error colour marks delete as destructive. lambda-9 tints its icon the same way so the
     * text and icon read as one action.
     */
    internal val `lambda-8`: @Composable () -> Unit = {
        Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
    }

    internal val `lambda-9`: @Composable () -> Unit = {
        Icon(Icons.Rounded.DeleteOutline, null, tint = MaterialTheme.colorScheme.error)
    }

    internal val `lambda-10`: @Composable () -> Unit = {
        Icon(Icons.Rounded.Share, stringResource(R.string.share))
    }

    /**
     * This uses the same icon as lambda-7, but here it is labelled because no text accompanies it.
     */
    internal val `lambda-11`: @Composable () -> Unit = {
        Icon(Icons.Rounded.TextFields, stringResource(R.string.recognized_text))
    }

    internal val `lambda-12`: @Composable () -> Unit = {
        Text(stringResource(R.string.new_folder))
    }

    internal val `lambda-13`: @Composable () -> Unit = {
        Icon(Icons.Rounded.CreateNewFolder, null, tint = MaterialTheme.colorScheme.secondary)
    }
}
