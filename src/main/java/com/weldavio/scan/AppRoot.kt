/*
 * Builds the app's Compose root, where one navigation graph with four destinations shares a single
 * MainViewModel. The view model's event stream becomes snackbars, navigation or PDF opens, and a
 * processing dialog is overlaid while the view model reports work. Status bar icon appearance is
 * set from the theme and the current route after each composition. On first composition a legacy
 * storage permission may be requested, and storage is refreshed once the user answers. The
 * document scanner launcher is created here and handed to both the home and folder screens.
 */
package com.weldavio.scan

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.view.Window
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.weldavio.scan.data.ThemeMode
import com.weldavio.scan.ui.MainViewModel
import com.weldavio.scan.ui.UiEvent
import com.weldavio.scan.ui.components.ProcessingDialog
import com.weldavio.scan.ui.openFile
import com.weldavio.scan.ui.rememberDocumentScanner
import com.weldavio.scan.ui.screens.DocumentScreen
import com.weldavio.scan.ui.screens.FolderScreen
import com.weldavio.scan.ui.screens.HomeScreen
import com.weldavio.scan.ui.screens.SettingsScreen
import java.io.File

@Composable
fun AppRoot(vm: MainViewModel, theme: ThemeMode) {
    val context = LocalContext.current
    val nav = rememberNavController()
    val snackbar = remember { SnackbarHostState() }
    val processing by vm.processing.collectAsStateWithLifecycle()

    // Status bar icons are dark only on a light theme and away from the home screen.
    val backStack by nav.currentBackStackEntryAsState()
    // Before the graph has a back stack entry, backStack is null, so atTop is false.
    val atTop = backStack?.destination?.route == Routes.HOME
    val dark = when (theme) {
        ThemeMode.DARK -> true
        ThemeMode.LIGHT -> false
        // SYSTEM is read during composition, so a change in the device setting recomposes and
        // updates the status bar.
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
    }
    val view = LocalView.current
    // Runs after every successful composition, so the icons follow both theme and route. For
    // example, a light theme gives light icons on the home route and dark icons on the settings
    // route.
    SideEffect {
        // When no Activity is found in the context chain, the bar appearance is left unchanged.
        val window = context.findActivityWindow() ?: return@SideEffect
        WindowCompat.getInsetsController(window, view).isAppearanceLightStatusBars = !dark && !atTop
    }

    // Legacy storage permission.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { vm.refreshStorage() }
    // Keyed on Unit, so the check runs once while AppRoot stays composed. The launcher callback
    // refreshes storage whether the permission was granted or denied.
    LaunchedEffect(Unit) {
        if (vm.needsLegacyPermission()) {
            permLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    val launchScan = rememberDocumentScanner(
        onScanned = vm::onScanned,
        onError = { vm.notify(R.string.scan_failed) },
    )

    // Show view-model events as snackbars; open finished PDFs.
    val savedTpl = context.getString(R.string.saved_to, "%s")
    val openLabel = context.getString(R.string.open)
    val unsorted = context.getString(R.string.unsorted)
    // showSnackbar suspends until the snackbar is dismissed, so events are handled one at a time
    // and later events wait in the flow.
    LaunchedEffect(Unit) {
        vm.events.collect { ev ->
            when (ev) {
                is UiEvent.Message -> {
                    // Only messages that carry an argument are formatted with it.
                    val message = if (ev.arg != null) {
                        context.getString(ev.text, ev.arg)
                    } else {
                        context.getString(ev.text)
                    }
                    snackbar.showSnackbar(message)
                }
                is UiEvent.Saved -> {
                    // Documents saved to the inbox show the unsorted label instead of a sender
                    // name.
                    val dest = if (ev.inbox) unsorted else ev.senderName
                    val text = savedTpl.replace("%s", dest)
                    val result = snackbar.showSnackbar(
                        message = text,
                        actionLabel = openLabel,
                        duration = SnackbarDuration.Long,
                    )
                    // Only a tap on the Open action navigates; a timeout or a swipe dismissal does
                    // nothing.
                    if (result == SnackbarResult.ActionPerformed) {
                        nav.navigate(Routes.document(ev.documentId))
                    }
                }
                is UiEvent.PdfReady -> {
                    val ok = openFile(context, File(ev.path), "application/pdf")
                    // A false result from openFile is reported with a snackbar instead of failing
                    // silently.
                    if (!ok) snackbar.showSnackbar(context.getString(R.string.no_app_to_open))
                }
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        NavHost(navController = nav, startDestination = Routes.HOME) {
            composable(Routes.HOME) {
                HomeScreen(
                    vm = vm,
                    onScan = launchScan,
                    onFolder = { id -> nav.navigate(Routes.folder(id)) },
                    onDocument = { id -> nav.navigate(Routes.document(id)) },
                    onSettings = { nav.navigate(Routes.SETTINGS) },
                )
            }
            composable(
                Routes.FOLDER,
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { entry ->
                FolderScreen(
                    vm = vm,
                    senderId = entry.arguments?.getString("id").orEmpty(),
                    onBack = { nav.popBackStack() },
                    onDocument = { id -> nav.navigate(Routes.document(id)) },
                    onScan = launchScan,
                )
            }
            composable(
                Routes.DOCUMENT,
                arguments = listOf(navArgument("id") { type = NavType.StringType }),
            ) { entry ->
                DocumentScreen(
                    vm = vm,
                    documentId = entry.arguments?.getString("id").orEmpty(),
                    onBack = { nav.popBackStack() },
                    onOpenFolder = { id ->
                        nav.navigate(Routes.folder(id)) { launchSingleTop = true }
                    },
                )
            }
            composable(Routes.SETTINGS) {
                SettingsScreen(vm = vm, onBack = { nav.popBackStack() })
            }
        }

        SnackbarHost(
            snackbar,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(bottom = 88.dp),
        )
    }

    // Drawn after the Box, so the dialog appears above all screens while processing is true.
    if (processing) ProcessingDialog()
}

/** Finds the host [Activity]'s window for toggling system-bar appearance. */
private fun Context.findActivityWindow(): Window? {
    // Walks the wrapper chain through baseContext until an Activity is reached. Activity is itself
    // a ContextWrapper, so it is caught inside the loop. Reaching a context that is not a wrapper
    // ends the walk with null.
    var ctx: Context? = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx.window
        ctx = ctx.baseContext
    }
    return null
}
