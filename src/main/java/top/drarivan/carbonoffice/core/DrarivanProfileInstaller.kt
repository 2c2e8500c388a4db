/*
 * Copies a bundled ART baseline profile from assets into the package's current-profile directory
 * on API 34 and newer, at most once per app update. It compares the package's lastUpdateTime with
 * the value saved in private preferences after the last successful write. An install or update
 * therefore triggers a fresh copy. Any failure is caught and logged without saving the time, so
 * the next call tries again.
 */
package top.drarivan.carbonoffice.core

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream

object DrarivanProfileInstaller {

    private const val TAG = "DrarivanProfileInstaller"
    private const val PREFS_NAME = "drarivan_profile_installer"
    private const val KEY_INSTALLED_UPDATE_TIME = "installed_update_time"
    private const val ASSET_PATH_S = "dexopt/baseline_s.prof"

    @JvmStatic
    fun installIfNeeded(context: Context?) {
        if (context == null) return
        // On older releases it returns before reading or writing preferences.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return

        try {
            val appContext = context.applicationContext ?: context
            val packageName = appContext.packageName

            val updateTime = appContext.packageManager
                .getPackageInfo(packageName, 0)
                .lastUpdateTime

            val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            val installedUpdateTime = prefs.getLong(KEY_INSTALLED_UPDATE_TIME, -1L)
            // The default -1 does not match a real update time, so the first run proceeds.
            if (installedUpdateTime == updateTime) return

            val profileDir = File("/data/misc/profiles/cur/0", packageName)
            val profileFile = File(profileDir, "primary.prof")

            var written = 0
            appContext.assets.open(ASSET_PATH_S).use { input ->
                FileOutputStream(profileFile, false).use { output ->
                    val buffer = ByteArray(4096)
                    while (true) {
                        val bytesRead = input.read(buffer)
                        // read returns -1 at end of stream; a zero result also ends the loop.
                        if (bytesRead <= 0) break
                        output.write(buffer, 0, bytesRead)
                        written += bytesRead
                    }
                    output.flush()

                    // The update time is stored only after a non-empty write. An empty asset
                    // leaves nothing stored, so every later call retries.
                    if (written > 0) {
                        prefs.edit().putLong(KEY_INSTALLED_UPDATE_TIME, updateTime).apply()
                        Log.i(TAG, "Installed ART V0_1_5_S baseline profile ($written bytes) for API ${Build.VERSION.SDK_INT}")
                    }
                }
            }
        } catch (t: Throwable) {
            // Catching Throwable also covers a missing asset or a profile file that cannot be
            // opened for writing.
            Log.w(TAG, "Skipped baseline profile install: ${t.message}")
        }
    }
}
