/*
 * Shows one stored document: a swipeable pager of its page images, a card with its date, type and
 * folder, and actions to rename, move, delete, share, view its recognized text and make or open
 * its PDF. The document and its sender are looked up from the library the view-model publishes,
 * and the screen redraws from that on each change. Only the visibility of the menu and dialogs is
 * held locally. When the document disappears from the library, the screen calls onBack. PageImage
 * decodes pages off the main thread through decodePage, and share hands the PDF or the page files
 * to other apps as content Uris.
 */
package com.weldavio.scan.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarToday
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Folder
import androidx.compose.material.icons.rounded.PictureAsPdf
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomAppBar
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LargeTopAppBar
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldavio.scan.R
import com.weldavio.scan.data.Document
import com.weldavio.scan.data.Sender
import com.weldavio.scan.ui.MainViewModel
import com.weldavio.scan.ui.contentUri
import com.weldavio.scan.ui.components.ConfirmDialog
import com.weldavio.scan.ui.components.TextInputDialog
import com.weldavio.scan.ui.components.senderColor
import com.weldavio.scan.ui.components.senderName
import com.weldavio.scan.ui.theme.Brand
import com.weldavio.scan.ui.theme.LocalExtraColors
import java.io.File
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentScreen(
    vm: MainViewModel,
    documentId: String,
    onBack: () -> Unit,
    onOpenFolder: (String) -> Unit,
) {
    val context = LocalContext.current
    // Every lookup on this screen is read from this one snapshot: the document, its sender and the
    // folder targets for a move.
    val library by vm.library.collectAsStateWithLifecycle()
    // Null once the document is deleted.
    val doc = library.document(documentId)
    // Visibility flags for the overflow menu and five dialogs. They chain: the menu sets moving,
    // and the new-folder row in that dialog hands over to naming.
    var menu by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var moving by remember { mutableStateOf(false) }
    var naming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var showText by remember { mutableStateOf(false) }

    // Leave the screen once the document no longer exists, as FolderScreen does for its folder.
    LaunchedEffect(doc == null) {
        // The effect is keyed on the null check rather than on doc, so it restarts only when the
        // document appears or disappears. onBack therefore runs once per disappearance instead of
        // on every library update.
        if (doc == null) onBack()
    }
    // Everything below dereferences doc, so composition must stop here; the screen stays empty
    // until navigation pops it.
    if (doc == null) {
        return
    }
    // The sender may be null, in which case the folder row is left out.
    val sender = library.sender(doc.senderId)
    // A PDF counts only when a path is stored and the file still exists on disk. Otherwise the
    // button reads convert_to_pdf and share falls back to the page images.
    val pdf = doc.pdfPath?.let(::File)?.takeIf { it.exists() }
    val pdfLabel = stringResource(if (pdf != null) R.string.open_pdf else R.string.convert_to_pdf)
    // Resolved here because the share click handler is not composable and cannot call
    // stringResource.
    val shareLabel = stringResource(R.string.share)
    val copyLabel = stringResource(R.string.copy)
    val backLabel = stringResource(R.string.back)
    val cancelLabel = stringResource(R.string.cancel)
    // Dates follow the first configured locale, and doc.date is read by Date as epoch
    // milliseconds.
    val locale = LocalConfiguration.current.locales[0]
    val date = DateFormat.getDateInstance(DateFormat.LONG, locale).format(Date(doc.date))
    val scrollBehavior = TopAppBarDefaults.exitUntilCollapsedScrollBehavior()
    val pagerState = rememberPagerState { doc.pageCount }

    // The nested-scroll connection lets scrolling the list collapse the large top bar through
    // scrollBehavior.
    Scaffold(
        modifier = Modifier.nestedScroll(scrollBehavior.nestedScrollConnection),
        topBar = {
            LargeTopAppBar(
                title = {
                    Text(
                        doc.title.ifBlank { stringResource(doc.type.label) },
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                navigationIcon = { IconButton(onClick = onBack, content = DocumentScreenSlots.backIcon) },
                actions = {
                    IconButton(onClick = { renaming = true }, content = DocumentScreenSlots.renameIcon)
                    IconButton(onClick = { menu = true }, content = DocumentScreenSlots.moreIcon)
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        // Each menu item closes the menu before raising its dialog's flag, so the
                        // menu and the dialog never show together.
                        DropdownMenuItem(
                            text = DocumentScreenSlots.moveToFolderLabel,
                            onClick = { menu = false; moving = true },
                            leadingIcon = DocumentScreenSlots.moveIcon,
                        )
                        DropdownMenuItem(
                            text = DocumentScreenSlots.recognizedTextLabel,
                            onClick = { menu = false; showText = true },
                            leadingIcon = DocumentScreenSlots.recognizedTextIcon,
                        )
                        DropdownMenuItem(
                            text = DocumentScreenSlots.deleteLabel,
                            onClick = { menu = false; deleting = true },
                            leadingIcon = DocumentScreenSlots.deleteIcon,
                        )
                    }
                },
                scrollBehavior = scrollBehavior,
            )
        },
        bottomBar = {
            BottomAppBar(
                actions = {
                    IconButton(
                        onClick = { share(context, doc, pdf, shareLabel) },
                        content = DocumentScreenSlots.shareIcon,
                    )
                    IconButton(onClick = { showText = true }, content = DocumentScreenSlots.showTextIcon)
                },
                floatingActionButton = {
                    // makePdf builds the PDF once and reuses it; AppRoot opens the result.
                    ExtendedFloatingActionButton(
                        onClick = { vm.makePdf(doc.id) },
                        shape = RoundedCornerShape(20.dp),
                        containerColor = LocalExtraColors.current.beam,
                        contentColor = Brand.Ink,
                    ) {
                        // No content description, since the label beside the icon already names
                        // the action.
                        Icon(Icons.Rounded.PictureAsPdf, null)
                        Spacer(Modifier.width(8.dp))
                        Text(pdfLabel)
                    }
                },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp, top = padding.calculateTopPadding(),
                end = 16.dp, bottom = padding.calculateBottomPadding() + 16.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Page images swipe horizontally. The pager index is zero-based, so one is added for
            // display; on a three-page document, the second page is labelled with page_of
            // formatted with 2 and 3.
            item {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    HorizontalPager(pagerState, pageSpacing = 12.dp) { index ->
                        PageImage(
                            doc.pages[index],
                            stringResource(R.string.page_of, index + 1, doc.pageCount),
                        )
                    }
                    // Follows pagerState, so the label changes as the user swipes.
                    Text(
                        stringResource(R.string.page_of, pagerState.currentPage + 1, doc.pageCount),
                        modifier = Modifier.padding(top = 8.dp),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // The card lists the date, the type and, only when the sender exists, its folder.
            item {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(MaterialTheme.shapes.medium)
                        .background(MaterialTheme.colorScheme.surfaceContainerLow)
                        .padding(vertical = 4.dp),
                ) {
                    InfoRow(Icons.Rounded.CalendarToday, date)
                    InfoRow(Icons.Rounded.Category, stringResource(doc.type.label))
                    // AppRoot navigates with launchSingleTop, so a copy of that folder screen
                    // already on top is reused rather than stacked again.
                    if (sender != null) FolderItem(sender) { onOpenFolder(sender.id) }
                }
            }
        }
    }

    // Copy is disabled when the text is blank. The clip carries the document title as its label
    // and the plain text as its content.
    if (showText) {
        AlertDialog(
            onDismissRequest = { showText = false },
            title = DocumentScreenSlots.recognizedTextLabel,
            text = {
                SelectionContainer(Modifier.verticalScroll(rememberScrollState())) {
                    // Blank text shows the no_text string instead.
                    Text(doc.text.ifBlank { stringResource(R.string.no_text) })
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        context.getSystemService(ClipboardManager::class.java)
                            ?.setPrimaryClip(ClipData.newPlainText(doc.title, doc.text))
                        vm.notify(R.string.copied)
                        showText = false
                    },
                    enabled = doc.text.isNotBlank(),
                ) { Text(copyLabel) }
            },
            dismissButton = { TextButton(onClick = { showText = false }) { Text(backLabel) } },
        )
    }
    // The field starts from the stored title, which may be blank even though the top bar then
    // shows the type label.
    if (renaming) {
        TextInputDialog(
            title = stringResource(R.string.rename_document),
            label = stringResource(R.string.title),
            initial = doc.title,
            confirm = stringResource(R.string.save),
            onConfirm = { title -> vm.renameDocument(doc.id, title); renaming = false },
            onDismiss = { renaming = false },
        )
    }
    if (moving) {
        // The document's own folder and the inbox are no targets; a new folder is always offered.
        val targets = library.senders.filter { !it.isInbox && it.id != doc.senderId }
        // Picking a folder clears the flag and moves the document with the target's id and a null
        // name in the same click.
        AlertDialog(
            onDismissRequest = { moving = false },
            title = DocumentScreenSlots.moveToFolderLabel,
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    targets.forEach { target ->
                        FolderItem(target) { moving = false; vm.moveDocument(doc.id, target.id, null) }
                    }
                    // A new folder needs a second dialog, so this row swaps moving for naming.
                    ListItem(
                        headlineContent = DocumentScreenSlots.newFolderLabel,
                        leadingContent = DocumentScreenSlots.newFolderIcon,
                        modifier = Modifier.clickable { moving = false; naming = true },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
                    )
                }
            },
            confirmButton = { TextButton(onClick = { moving = false }) { Text(cancelLabel) } },
        )
    }
    // Moves the document with a null target id and the typed name, the opposite of the folder pick
    // above.
    if (naming) {
        TextInputDialog(
            title = stringResource(R.string.new_folder),
            label = stringResource(R.string.folder_name),
            initial = "",
            confirm = stringResource(R.string.move),
            onConfirm = { name -> vm.moveDocument(doc.id, null, name); naming = false },
            onDismiss = { naming = false },
        )
    }
    if (deleting) {
        // Once the document is gone, the effect above leaves the screen.
        ConfirmDialog(
            title = stringResource(R.string.delete_document_q),
            body = stringResource(R.string.delete_document_body),
            confirm = stringResource(R.string.delete),
            onConfirm = { deleting = false; vm.deleteDocument(doc.id) },
            onDismiss = { deleting = false },
        )
    }
}

/** A sender's folder, in its colour, as a tappable row. */
@Composable
private fun FolderItem(sender: Sender, onClick: () -> Unit) {
    // The transparent container lets the row take the colour of the card or dialog around it.
    ListItem(
        headlineContent = { Text(senderName(sender)) },
        leadingContent = { Icon(Icons.Rounded.Folder, null, tint = senderColor(sender)) },
        modifier = Modifier.clickable(onClick = onClick),
        colors = ListItemDefaults.colors(containerColor = Color.Transparent),
    )
}

/** One page, decoded off the main thread and sampled down to at most [MAX_SIDE] pixels. */
@Composable
private fun PageImage(path: String, description: String) {
    // Keyed on path, so a different page restarts decoding. The value stays null until the decode
    // on the IO dispatcher finishes, and also when it fails.
    val bitmap by produceState<ImageBitmap?>(null, path) {
        value = withContext(Dispatchers.IO) { decodePage(path) }
    }
    // A fixed 0.71 width-to-height box gives each page its space before the bitmap arrives, and
    // the image is drawn inside that box.
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(0.71f)
            .clip(MaterialTheme.shapes.medium)
            .background(MaterialTheme.colorScheme.surfaceContainerHigh),
    ) {
        bitmap?.let { Image(it, description, Modifier.fillMaxSize()) }
    }
}

/**
 * The longest side, in pixels, that a decoded page may have before sampling halves it.
 */
private const val MAX_SIDE = 1600

private fun decodePage(path: String): ImageBitmap? {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(path, bounds)
    var sample = 1
    // Doubles the sample until the longest side fits. A 4000×3000 page gives 4000, then 2000, then
    // 1000, so sample is 4 and the page decodes at about 1000×750. If the bounds pass fails, the
    // sizes are not positive, sample stays 1, and the full decode below returns null.
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > MAX_SIDE) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    return BitmapFactory.decodeFile(path, options)?.asImageBitmap()
}

/** Shares the PDF when made, else the page images, through the app's FileProvider. */
private fun share(context: Context, doc: Document, pdf: File?, title: String) {
    // Either the made PDF alone or every page file. Each one becomes a FileProvider Uri that the
    // receiving app reads through the grant flag.
    val uris = (pdf?.let(::listOf) ?: doc.pages.map(::File)).map { contentUri(context, it) }
    // A single Uri goes with ACTION_SEND; two or more go as a list with ACTION_SEND_MULTIPLE.
    val send = if (uris.size == 1) {
        Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
    } else {
        Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList<Uri>(uris))
    }
    send.setType(if (pdf != null) "application/pdf" else "image/jpeg")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The chooser is titled with the share label and started from the screen's context.
    context.startActivity(Intent.createChooser(send, title))
}
