/*
 * Shows one sender folder: it reads the library state from the view model, looks the sender up by
 * id and returns via onBack once the library no longer holds it. Otherwise a collapsing large top
 * bar offers back, rename and delete, and a list shows a summary header above one DocumentRow per
 * document, with a scan button floating over it. Two remembered flags open the rename and delete
 * dialogs, whose confirm actions call renameSender or deleteSender on the view model and then
 * clear the flag.
 */
package com.weldavio.scan.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldavio.scan.R
import com.weldavio.scan.ui.MainViewModel
import com.weldavio.scan.ui.components.ConfirmDialog
import com.weldavio.scan.ui.components.TextInputDialog
import com.weldavio.scan.ui.components.senderColor
import com.weldavio.scan.ui.components.senderName
import com.weldavio.scan.ui.theme.Brand
import com.weldavio.scan.ui.theme.LocalExtraColors
import java.io.File

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FolderScreen(
    vm: MainViewModel,
    senderId: String,
    onBack: () -> Unit,
    onDocument: (String) -> Unit,
    onScan: () -> Unit,
) {
    // Every new library value recomposes this screen, and collection pauses while the lifecycle is
    // below STARTED.
    val library by vm.library.collectAsStateWithLifecycle()
    // Null when no sender in the current library has this id; everything below depends on a
    // non-null sender.
    val sender = library.sender(senderId)
    // The remember calls keep these flags across recompositions but not across configuration
    // changes, since they are not saved state.
    var renaming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }

    // Leave the screen once the folder no longer exists
    LaunchedEffect(sender == null) {
        // The effect is keyed on the boolean, so it restarts only when the sender's presence
        // flips, not on every library emission. onBack therefore runs once per transition to
        // missing.
        if (sender == null) onBack()
    }
    if (sender == null) {
        // Draws nothing while navigation is pending, and lets the compiler treat sender as
        // non-null from here on.
        return
    }
    val docs = library.documentsOf(sender.id)
    // The large bar shrinks as the list scrolls up and stays collapsed until the list returns to
    // the top. It receives scroll events through the nestedScroll modifier on the Scaffold.
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    val name = senderName(sender)

    // Only the top inset of the scaffold padding is used. The fixed 120dp bottom padding lets the
    // last rows scroll clear of the floating scan button.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeTopAppBar(
                title = { Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis) },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        content = FolderScreenSlots.backIcon,
                    )
                },
                actions = {
                    IconButton(
                        onClick = { renaming = true },
                        content = FolderScreenSlots.renameIcon,
                    )
                    IconButton(
                        onClick = { deleting = true },
                        content = FolderScreenSlots.deleteIcon,
                    )
                },
                scrollBehavior = scrollBehavior,
            )
        },
        floatingActionButton = {
            val extra = LocalExtraColors.current
            ExtendedFloatingActionButton(
                text = FolderScreenSlots.scanLabel,
                icon = FolderScreenSlots.scanIcon,
                onClick = onScan,
                modifier = Modifier.navigationBarsPadding(),
                shape = RoundedCornerShape(20.dp),
                containerColor = extra.beam,
                contentColor = Brand.Ink,
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp, top = padding.calculateTopPadding(),
                end = 16.dp, bottom = 120.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The header is a list item, so it scrolls away together with the documents.
            item {
                // Summary card
                Row(
                    modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A 26 by 8 dp rounded bar in the sender's colour.
                    Box(
                        Modifier
                            .size(width = 26.dp, height = 8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(senderColor(sender))
                    )
                    Spacer(Modifier.width(10.dp))
                    Column {
                        val count = docs.size
                        // For three documents of 2, 1 and 4 pages, count is 3 and pages is 7. Each
                        // value is passed both as the plural quantity and as the format argument.
                        val pages = docs.sumOf { it.pageCount }
                        Text(
                            pluralStringResource(R.plurals.document_count, count, count) +
                                ", " +
                                pluralStringResource(R.plurals.page_count, pages, pages),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // Folder path below `vm.storagePath`
                        val folderPath = File(vm.storagePath, sender.folderName)
                            .absolutePath
                            .substringAfter("/0/") // drop everything up to the first "/0/"
                        // If the path holds no "/0/", substringAfter returns the whole absolute
                        // path. For example, /x/0/Scans/Bank becomes Scans/Bank.
                        Text(
                            folderPath,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                Spacer(Modifier.height(4.dp))
            }

            // Keying rows by document id keeps each row's state with its document when the list
            // changes. LazyColumn throws if two documents share an id.
            items(docs, key = { it.id }) { doc ->
                DocumentRow(doc, sender, onDocument)
            }
        }
    }

    if (renaming) {
        // The inbox opens with an empty field, and any other folder is pre-filled with its current
        // name. On confirm, the rename is issued before the dialog is closed.
        TextInputDialog(
            title = stringResource(R.string.rename_folder),
            label = stringResource(R.string.folder_name),
            initial = if (sender.isInbox) "" else sender.name,
            confirm = stringResource(R.string.save),
            onConfirm = { newName ->
                vm.renameSender(sender.id, newName); renaming = false
            },
            onDismiss = { renaming = false },
        )
    }
    if (deleting) {
        // The flag is cleared before the deletion is requested. If the sender then leaves the
        // library, the effect above calls onBack.
        ConfirmDialog(
            title = stringResource(R.string.delete_folder_q),
            body = stringResource(R.string.delete_folder_body),
            confirm = stringResource(R.string.delete),
            onConfirm = { deleting = false; vm.deleteSender(sender.id) },
            onDismiss = { deleting = false },
        )
    }
}
