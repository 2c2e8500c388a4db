/*
 * Stand-in for the system print spooler, which Robolectric lacks: a Robolectric shadow of
 * PrintManager (registered in robolectric.properties). print() runs the adapter as the spooler
 * would, on the main looper: onStart, onLayout, onWrite of all pages into
 * <build dir>/print-spool/<job>.pdf, onFinish. The written files are listed in [spooled].
 */
package top.drarivan.carbonoffice.host

import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintManager
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PrintManager::class)
class ShadowPrintManager {
    companion object {
        /** Every job written so far, oldest first. */
        val spooled: MutableList<File> = ArrayList()
    }

    /**
     * No print dialog is shown and no printer is chosen: the adapter runs once, later, on the main
     * looper. The call always returns null, where Android returns the created PrintJob on success.
     */
    @Implementation
    protected fun print(printJobName: String, documentAdapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
        val attrs = attributes ?: PrintAttributes.Builder().build()
        Handler(Looper.getMainLooper()).post { spool(printJobName, documentAdapter, attrs) }
        return null
    }

    private fun spool(jobName: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes) {
        val dir = File(System.getProperty("carbon.buildDir") ?: System.getProperty("java.io.tmpdir"), "print-spool").apply { mkdirs() }
        val base = jobName.replace(Regex("[^A-Za-z0-9._ -]"), "_").ifBlank { "job" }
        var target = File(dir, "$base.pdf")
        var n = 1
        while (target.exists()) target = File(dir, "${base}_${n++}.pdf")
        adapter.onStart()
        adapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                val out = ParcelFileDescriptor.open(
                    target,
                    ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE,
                )
                adapter.onWrite(arrayOf(PageRange.ALL_PAGES), out, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) {
                        out.close()
                        spooled.add(target)
                        println("[print] ${target.absolutePath}")
                        adapter.onFinish()
                    }

                    override fun onWriteFailed(error: CharSequence?) {
                        out.close()
                        target.delete()
                        println("[print] failed: $error")
                        adapter.onFinish()
                    }
                })
            }

            override fun onLayoutFailed(error: CharSequence?) {
                println("[print] layout failed: $error")
                adapter.onFinish()
            }
        }, Bundle())
    }
}
