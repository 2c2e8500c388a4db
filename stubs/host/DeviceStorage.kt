/*
 * Host stand-in: the device's shared storage. Robolectric mounts no storage volume, and without
 * one Environment.isExternalStorageManager() fails, so the host mounts one before the app starts.
 * Files go into the public Documents folder, where the scanner walks and the PDF tools write.
 */
package top.drarivan.carbonoffice.host

import android.os.Environment
import java.io.File
import org.robolectric.shadows.ShadowEnvironment

object DeviceStorage {
    /** Mounts the volume and returns the public Documents folder. */
    fun mount(): File {
        ShadowEnvironment.addExternalDir("emulated/0")
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).apply { mkdirs() }
    }
}
