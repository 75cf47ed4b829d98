/*
 * Each property holds one composable lambda, created once when the object is first used, so a
 * screen passing it into a slot parameter hands over the same instance on every recomposition.
 * Strings come from stringResource and colours from MaterialTheme inside the lambda body, so they
 * are resolved at composition and follow the current locale and theme. Icons that stand alone
 * carry a content description, while icons given null leave their spoken name to text placed
 * beside them.
 */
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
object DocumentScreenSlots {

    /**
     * Labelled with the back string so the icon is announced even though no visible text sits
     * beside it.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Rounded.ArrowBack, stringResource(R.string.back))
    }

    internal val renameIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Edit, stringResource(R.string.rename))
    }

    internal val moreIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.MoreVert, stringResource(R.string.more))
    }

    internal val moveToFolderLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.move_to_folder))
    }

    /**
     * With no content description, its spoken name has to come from text shown with it, such as
     * moveToFolderLabel.
     */
    internal val moveIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.SwapHoriz, null)
    }

    internal val recognizedTextLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.recognized_text))
    }

    /**
     * This is the same glyph as showTextIcon but unlabelled, since recognizedTextLabel supplies
     * the matching text.
     */
    internal val recognizedTextIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.TextFields, null)
    }

    /**
     * The error colour marks delete as destructive. deleteIcon tints its icon the same way so the
     * text and icon read as one action.
     */
    internal val deleteLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.delete), color = MaterialTheme.colorScheme.error)
    }

    /**
     * FolderScreenSlots.deleteIcon labels the same glyph, but this one has a null description.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.DeleteOutline, null, tint = MaterialTheme.colorScheme.error)
    }

    internal val shareIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.Share, stringResource(R.string.share))
    }

    /**
     * This uses the same icon as recognizedTextIcon, but here it is labelled because no text
     * accompanies it.
     */
    internal val showTextIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.TextFields, stringResource(R.string.recognized_text))
    }

    internal val newFolderLabel: @Composable () -> Unit = {
        Text(stringResource(R.string.new_folder))
    }

    /**
     * Tinted with the secondary colour instead of the default content colour, and unlabelled so
     * that newFolderLabel supplies the name.
     */
    internal val newFolderIcon: @Composable () -> Unit = {
        Icon(Icons.Rounded.CreateNewFolder, null, tint = MaterialTheme.colorScheme.secondary)
    }
}
