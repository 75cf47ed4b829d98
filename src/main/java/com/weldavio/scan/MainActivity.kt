package com.weldavio.scan

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.weldavio.scan.ui.MainViewModel
import com.weldavio.scan.ui.theme.WeldaVioScanTheme

class MainActivity : AppCompatActivity() {

    private val vm: MainViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge: window draws behind transparent system bars.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // Apply the default language once, on first launch (AppCompat needs an activity for it).
        (application as ScanApp).settings.applyDefaultLanguageOnce()
        setContent {
            // Collection pauses when the activity is below STARTED, and a theme change recomposes
            // both the theme wrapper and AppRoot.
            val theme by vm.theme.collectAsStateWithLifecycle()
            WeldaVioScanTheme(theme) {
                AppRoot(vm, theme)
            }
        }
    }
}
