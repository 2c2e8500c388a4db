/*
 * Runs at process start: registers AmbientSync for activity callbacks, calls the crash-handler and
 * profile installers, starts the async flush of pending bug samples, and runs the blocking font
 * extraction on its own "carbon-fonts" thread, off the main thread.
 */
package top.drarivan.carbonoffice

import android.app.Application
import top.drarivan.carbonoffice.ads.AmbientSync
import top.drarivan.carbonoffice.core.DrarivanBugReporter
import top.drarivan.carbonoffice.core.DrarivanProfileInstaller
import top.drarivan.carbonoffice.core.PendingBugSampleQueue
import top.drarivan.carbonoffice.engine.OfficeFontPackManager

class CarbonOfficeApp : Application() {
    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(AmbientSync)
        DrarivanBugReporter.installCrashHandler(this)
        DrarivanProfileInstaller.installIfNeeded(this)
        PendingBugSampleQueue.flushPendingAsync(this)
        Thread({ OfficeFontPackManager.extractBundledFontsBlocking(this) }, "carbon-fonts").start()
    }
}
