/*
 * Builds the shared services once at process start; other code reaches them by casting the
 * application object.
 */
package com.weldavio.scan

import android.app.Application
import com.weldavio.scan.data.LibraryRepository
import com.weldavio.scan.data.SettingsStore
import com.weldavio.scan.data.StorageManager
import com.weldavio.scan.engine.OcrEngine
import com.weldavio.scan.engine.ScanProcessor

/** Lightweight service locator. */
class ScanApp : Application() {
    /**
     * Setters are private so only onCreate assigns these; reading one before onCreate runs throws.
     */
    lateinit var settings: SettingsStore
        private set
    lateinit var storage: StorageManager
        private set
    lateinit var repository: LibraryRepository
        private set
    lateinit var processor: ScanProcessor
        private set

    override fun onCreate() {
        super.onCreate()
        settings = SettingsStore(this)
        storage = StorageManager(this)
        // Built in dependency order: the repository needs storage, and the processor needs the
        // repository.
        repository = LibraryRepository(this, storage)
        processor = ScanProcessor(this, repository, OcrEngine(this))
    }
}
