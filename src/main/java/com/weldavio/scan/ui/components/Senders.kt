package com.weldavio.scan.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.weldavio.scan.R
import com.weldavio.scan.data.Sender
import com.weldavio.scan.ui.theme.LocalExtraColors
import com.weldavio.scan.ui.theme.folderColor

/** The sender's folder colour in the current theme. */
@Composable
fun senderColor(sender: Sender): Color = folderColor(sender.colorIndex, LocalExtraColors.current.isDark)

/** The sender's display name; the inbox shows as "Unsorted". */
@Composable
fun senderName(sender: Sender): String =
    if (sender.isInbox) stringResource(R.string.unsorted) else sender.name
