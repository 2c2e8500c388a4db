/*
 * Host stand-in: the device around the app. Robolectric mounts no storage volume (without one
 * Environment.isExternalStorageManager() fails) and its network has no capabilities, so the host
 * mounts a volume and connects a Wi-Fi network with Internet before the app starts. Files go into
 * the public Documents folder, where the scanner walks and the PDF tools write.
 */
package top.drarivan.carbonoffice.host

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Environment
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowNetworkCapabilities

object Device {
    /** Mounts the volume and connects the network; returns the public Documents folder. */
    fun start(): File {
        ShadowEnvironment.addExternalDir("emulated/0")
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).apply { mkdirs() }
    }
}
