package com.weldavio.scan.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldavio.scan.R
import com.weldavio.scan.data.Document
import com.weldavio.scan.data.Sender
import com.weldavio.scan.ui.MainViewModel
import com.weldavio.scan.ui.components.FolderShape
import com.weldavio.scan.ui.components.senderColor
import com.weldavio.scan.ui.components.senderName
import com.weldavio.scan.ui.theme.Brand
import com.weldavio.scan.ui.theme.LocalExtraColors
import java.text.DateFormat
import java.util.Date

@Composable
fun HomeScreen(
    vm: MainViewModel,
    onScan: () -> Unit,
    onFolder: (String) -> Unit,
    onDocument: (String) -> Unit,
    onSettings: () -> Unit,
) {
    val library by vm.library.collectAsStateWithLifecycle()
    val query by vm.query.collectAsStateWithLifecycle()
    val extra = LocalExtraColors.current

    Scaffold(
        floatingActionButton = {
            ExtendedFloatingActionButton(
                text = HomeScreenSlots.scanLabel,
                icon = HomeScreenSlots.scanIcon,
                onClick = onScan,
                modifier = Modifier.navigationBarsPadding(),
                shape = RoundedCornerShape(20.dp),
                containerColor = extra.beam,
                contentColor = Brand.Ink,
            )
        },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(bottom = padding.calculateBottomPadding() + 88.dp),
        ) {
            // Header band behind the status bar
            Column(
                Modifier
                    .fillMaxWidth()
                    .background(
                        extra.inkHeader,
                        RoundedCornerShape(bottomStart = 28.dp, bottomEnd = 28.dp),
                    )
                    .statusBarsPadding()
                    .padding(start = 20.dp, end = 8.dp, top = 12.dp, bottom = 24.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(painterResource(R.drawable.ic_logo), null, Modifier.size(44.dp))
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(R.string.app_name),
                            style = MaterialTheme.typography.headlineSmall,
                            color = extra.onInkHeader,
                        )
                        Text(
                            stringResource(R.string.tagline),
                            style = MaterialTheme.typography.bodyMedium,
                            color = extra.onInkHeader.copy(alpha = 0.75f),
                        )
                    }
                    IconButton(onClick = onSettings) {
                        Icon(
                            Icons.Rounded.Settings,
                            stringResource(R.string.settings),
                            tint = extra.onInkHeader,
                        )
                    }
                }
                val docs = library.documents.size
                val folders = library.senders.size
                Text(
                    stringResource(
                        R.string.summary_format,
                        pluralStringResource(R.plurals.document_count, docs, docs),
                        pluralStringResource(R.plurals.folder_count, folders, folders),
                    ),
                    Modifier.padding(top = 16.dp),
                    style = MaterialTheme.typography.labelLarge,
                    color = extra.beam,
                )
            }

            Column(
                Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OutlinedTextField(
                    value = query,
                    onValueChange = vm::setQuery,
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                    placeholder = HomeScreenSlots.searchHint,
                    leadingIcon = HomeScreenSlots.searchIcon,
                    trailingIcon = if (query.isEmpty()) null else {
                        { IconButton(onClick = { vm.setQuery("") }, content = HomeScreenSlots.clearIcon) }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                )
                when {
                    query.isNotBlank() -> {
                        val results = remember(library, query) { vm.search(library, query) }
                        if (results.isEmpty()) HomeScreenSlots.noResults()
                        results.forEach { DocumentRow(it, library.sender(it.senderId), onDocument) }
                    }
                    library.documents.isEmpty() -> Column(
                        Modifier.fillMaxWidth().padding(vertical = 32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            stringResource(R.string.empty_title),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            stringResource(R.string.empty_body),
                            Modifier.padding(top = 8.dp, bottom = 20.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                        Button(onClick = onScan, content = HomeScreenSlots.scanButtonContent)
                    }
                    else -> {
                        HomeScreenSlots.recentTitle()
                        library.documents.sortedByDescending { it.createdAt }.take(3).forEach {
                            DocumentRow(it, library.sender(it.senderId), onDocument)
                        }
                        HomeScreenSlots.foldersTitle()
                        library.senders.chunked(2).forEach { pair ->
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                pair.forEach { sender ->
                                    val count = library.documents.count { it.senderId == sender.id }
                                    FolderCard(sender, count, onFolder, Modifier.weight(1f))
                                }
                                if (pair.size == 1) Spacer(Modifier.weight(1f))
                            }
                        }
                    }
                }
            }
            HomeScreenSlots.footer()
        }
    }
}

@Composable
private fun FolderCard(sender: Sender, count: Int, onOpen: (String) -> Unit, modifier: Modifier) {
    // Light text on the strong light-theme fills, ink on the pale dark-theme ones.
    val content = if (LocalExtraColors.current.isDark) Brand.Ink else Color.White
    Column(
        modifier
            .height(112.dp)
            .clip(FolderShape())
            .background(senderColor(sender))
            .clickable { onOpen(sender.id) }
            .padding(start = 14.dp, end = 14.dp, top = 28.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            senderName(sender),
            color = content,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            pluralStringResource(R.plurals.document_count, count, count),
            color = content.copy(alpha = 0.85f),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** One document: its title (or type), date, page count and, when given, its sender. */
@Composable
internal fun DocumentRow(doc: Document, sender: Sender?, onOpen: (String) -> Unit) {
    val details = listOfNotNull(
        sender?.let { senderName(it) },
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(doc.date)),
        pluralStringResource(R.plurals.page_count, doc.pageCount, doc.pageCount),
    ).joinToString(" · ")
    Surface(
        onClick = { onOpen(doc.id) },
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier
                    .size(width = 6.dp, height = 36.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(sender?.let { senderColor(it) } ?: MaterialTheme.colorScheme.outline),
            )
            Spacer(Modifier.width(12.dp))
            Column {
                Text(
                    doc.title.ifBlank { stringResource(doc.type.label) },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    details,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** A section heading above a group of cards. */
@Composable
fun SectionTitle(text: String) {
    Text(
        text,
        Modifier.padding(start = 4.dp, top = 12.dp),
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.secondary,
    )
}

/** The app's version and maker, at the end of a screen. */
@Composable
fun Footer() {
    val context = LocalContext.current
    val version = remember(context) {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }
    Column(
        Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            stringResource(R.string.version, version),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Row(
            Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = SettingsScreenSlots.byWeldavioRow,
        )
    }
}
