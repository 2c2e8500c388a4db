/*
 * Collects crash and failure diagnostics, scrubs them of URIs, URLs, storage paths, document
 * names, emails and IPv4-like numbers, and posts them as JSON over HTTPS to one allowed host; the
 * dialog flows send only after the user taps a send button. installCrashHandler should run first.
 * It stores the application context and tracks the resumed Activity, both used by later calls. Its
 * uncaught-exception hook also writes a scrubbed crash summary to a private file. On the next
 * launch, maybePromptAfterCrash checks that file, or on API 30+ the system's recorded process
 * exits, and offers the manual report dialog. Every dialog hands its text to submitWithProgress or
 * submitDocumentWithSampleProgress, which do the blocking POST on a daemon thread and show a
 * result dialog back on the main thread, where Retry re-enters the same path.
 */
package top.drarivan.carbonoffice.core

import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.Application
import android.app.ApplicationExitInfo
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.text.InputFilter
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.json.JSONObject

/**
 * Opt-in crash / support reporter for CarbonOffice.
 *
 * - No network call happens until the user explicitly taps send in a dialog.
 * - Sends only sanitized app metadata: app version, Android API, optional user note,
 *   and an anonymized exception summary. File paths, file names, content URIs,
 *   emails, IPs, and URLs are stripped before upload.
 *
 * Uses plain HttpURLConnection.
 */
object DrarivanBugReporter {

    // region Internal tuning (upload limits, prefs)
    private const val TAG = "DrarivanBugReporter"

    /**
     * Starting URL for every POST. sendPayloadJsonBlocking passes it, and each redirect target,
     * through validateDrarivanEndpoint, so it must itself be https on ALLOWED_HOST or every send
     * ends in an IOException that becomes a network-error result.
     */
    const val ENDPOINT_URL: String = "https://velora.example/soporte/api/tickets"
    /**
     * Compared by exact equality against the lowercased URL host, so it has to be written in
     * lowercase, and a subdomain or a look-alike host is rejected.
     */
    const val ALLOWED_HOST: String = "velora.example"

    /**
     * Fixed metadata placed in every payload by buildPayloadJson: ORIGIN_SITE and CATEGORY fill
     * their own JSON fields, ROOM_NAME fills the body's Room line, and APP_NAME goes into the
     * title prefix, the body's App line and author_name.
     */
    const val ORIGIN_SITE: String = "carbonoffice"
    const val CATEGORY: String = "app_bug"
    const val ROOM_NAME: String = "android"
    const val APP_NAME: String = "CarbonOffice"

    /**
     * Caps applied through truncateToLimits: the title to 150 chars and 150 UTF-8 bytes, and the
     * body to 3950 chars and then 4096 bytes, whichever is hit first. For example, 3950 three-byte
     * characters would be 11850 bytes, so the byte limit cuts such a body further.
     */
    const val MAX_TITLE_CHARS: Int = 150
    const val MAX_BODY_CHARS: Int = 3_950
    const val MAX_BODY_UTF8_BYTES: Int = 4_096
    /**
     * Enforced twice: as an InputFilter.LengthFilter on every note field while typing, and again
     * in buildPayloadJson after sanitizing, where the byte budget is twice this value (1600
     * bytes).
     */
    const val MAX_NOTE_CHARS: Int = 800

    /**
     * Per-hop timeouts. Each hop may wait up to 10 s to connect and up to 15 s on each blocking
     * read, and up to three hops can run in one send.
     */
    private const val CONNECT_TIMEOUT_MS: Int = 10_000
    private const val READ_TIMEOUT_MS: Int = 15_000
    /**
     * Number of 307/308 redirects followed. The loop runs hops 0 to 2, so a redirect answered on
     * the last hop is not followed and instead falls through to the error branch as an 'HTTP 307'
     * or 'HTTP 308' failure.
     */
    private const val MAX_REDIRECT_HOPS: Int = 2
    /**
     * Cap on characters read from the server reply before JSON parsing. If the cut breaks the
     * JSON, parsing throws and the ticket id stays empty, but a 2xx status still counts as
     * success.
     */
    private const val MAX_RESPONSE_CHARS: Int = 16_384

    /**
     * The prefs file stores KEY_LAST_PROMPTED_EXIT_TS, the timestamp of the newest system-recorded
     * exit already offered to the user, so one recorded exit prompts at most once. The crash file
     * lives in getFilesDir() and is overwritten on every crash.
     */
    private const val PREFS_NAME: String = "drarivan_bug_reporter"
    private const val LAST_CRASH_FILENAME: String = "drarivan_last_crash.txt"
    private const val KEY_LAST_PROMPTED_EXIT_TS: String = "last_prompted_exit_ts"
    
    /**
     * Shared cap for the saved crash file, the stack-trace text and the diagnostics block.
     * buildSanitizedStackTrace also stops adding causes and frames once its buffer reaches this
     * size.
     */
    const val MAX_STACK_TRACE_CHARS: Int = 2_800
    /**
     * At most 40 frames per throwable and 4 throwables in the chain (the top one plus three
     * causes) are rendered. Frames beyond 40 are summarized as a count.
     */
    private const val MAX_FRAMES_PER_CAUSE: Int = 40
    private const val MAX_CAUSE_DEPTH: Int = 4

    /**
     * Application context captured by installCrashHandler. getVersionName, getVersionCode,
     * openManualReport and sendReportAsync fall back to it when given a null context, so before
     * installation those calls return literal defaults or skip their toast.
     */
    @Volatile
    private var sAppContext: Context? = null

    /**
     * Weak handle to the last resumed Activity, so holding it does not keep a finished screen
     * reachable. resolveActivity falls back to it when the context it is given does not unwrap to
     * an Activity.
     */
    @Volatile
    private var sResumedActivityRef: WeakReference<Activity>? = null

    /**
     * One-shot guards per process. compareAndSet lets only the first caller of
     * installCrashHandler, and the first accepted call of maybePromptAfterCrash, through, even
     * when the calls come from several threads.
     */
    private val sCrashHandlerInstalled: AtomicBoolean = AtomicBoolean(false)
    private val sCrashPromptChecked: AtomicBoolean = AtomicBoolean(false)

    /**
     * Receives the send outcome. Through sendReportAsync it is invoked on the main thread, and the
     * argument is never null there, because sendReportBlocking always returns a result.
     */
    fun interface ReportCallback {
        fun onComplete(result: ReportResult?)
    }

    /**
     * Immutable outcome of one send. A null ticketId or errorMessage becomes an empty string, so
     * callers test length rather than null. httpCode is 0 when no HTTP status was obtained: a
     * payload build failure, a network exception, or the local offline check in the sample flow.
     */
    class ReportResult(success: Boolean, httpCode: Int, ticketId: String?, errorMessage: String?) {
        @JvmField val success: Boolean = success
        @JvmField val httpCode: Int = httpCode
        @JvmField val ticketId: String = ticketId ?: ""
        @JvmField val errorMessage: String = errorMessage ?: ""
    }

    // Sanitization patterns.
    private val CONTENT_URI_PATTERN: Pattern =
        Pattern.compile("(?i)content://[^\\s\"',;)\\]}>]+")
    /**
     * The URI and URL patterns stop at whitespace, quotes, comma, semicolon and closing brackets,
     * so a URI inside parentheses or quotes is replaced without swallowing the delimiter. They
     * match case-insensitively.
     */
    private val FILE_URI_PATTERN: Pattern =
        Pattern.compile("(?i)file://[^\\s\"',;)\\]}>]+")
    private val HTTP_URL_PATTERN: Pattern =
        Pattern.compile("(?i)https?://[^\\s\"',;)\\]}>]+")
    /**
     * The backreference \1 requires the same quote at both ends, so a quoted path with spaces such
     * as "/storage/My Docs/a b.docx" is replaced whole, quotes included. The generic path rule
     * alone would stop at the first space. The replacement always uses double quotes, even for
     * single-quoted input.
     */
    private val QUOTED_SENSITIVE_PATH_PATTERN: Pattern =
        Pattern.compile("(?i)(['\"])/(?:storage|sdcard|mnt|data|emulated|cache|external_sd|extSdCard|tmp)[^'\"\\r\\n]*\\1")
    /**
     * Catches unquoted paths under the listed roots that end in a document or data extension.
     * Spaces are allowed, and the lazy match stops at the first such extension followed by a word
     * boundary. For example, /sdcard/Download/Q3 report.xlsx becomes [redacted-path] in one piece.
     */
    private val PATH_WITH_DOC_EXT_PATTERN: Pattern =
        Pattern.compile("(?i)/(?:storage|sdcard|mnt|data|emulated|cache|external_sd|extSdCard|tmp)/[^\\r\\n\"'<>|]*?\\.(?:docx?|xlsx?|pptx?|pdf|rtf|txt|csv|od[tsp]|zip|rar|7z|png|jpe?g|webp|bmp|xml|json|db|tmp)\\b")
    /**
     * Fallback for any remaining path starting with one of the listed roots. Segments stop at
     * whitespace or delimiters, so /data/user/0/pkg/files becomes [redacted-path] while the text
     * after a following space is kept.
     */
    private val SENSITIVE_PATH_PATTERN: Pattern =
        Pattern.compile("(?i)/(?:storage|sdcard|mnt|data|emulated|cache|external_sd|extSdCard|tmp)(?:/[^\\s\"',;)\\]}>]*)*")
    /**
     * Redacts bare file names with office, PDF, CSV or archive extensions that survived the path
     * rules; for example, invoice.pdf becomes [redacted-file]. Unlike the path rule it does not
     * list txt, image, xml, json or db extensions, so such bare names stay.
     */
    private val STANDALONE_DOC_NAME_PATTERN: Pattern =
        Pattern.compile("(?i)\\b[^\\s/\\\\:\"'<>|]+\\.(?:docx?|xlsx?|pptx?|pdf|rtf|csv|od[tsp]|zip|rar|7z)\\b")
    /**
     * A simple address shape: local part, @, then a domain with at least one dot and a final label
     * of two or more letters.
     */
    private val EMAIL_PATTERN: Pattern =
        Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
    private val IPV4_PATTERN: Pattern = Pattern.compile("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")
    /**
     * A non-space character followed by 11 or more copies of itself, 12 or more in a row, is
     * collapsed to three copies; for example, 40 '=' in a row become '==='.
     */
    private val LONG_CHAR_RUN_PATTERN: Pattern =
        Pattern.compile("([^\\s])\\1{11,}")
    // endregion

    @JvmStatic
    fun isSpanishLocale(): Boolean {
        // Only the language code is compared, so every Spanish region (es-ES, es-MX, ...) gets the
        // Spanish texts. Any failure reading the default locale falls back to English.
        return try {
            val locale = Locale.getDefault()
            locale != null && locale.getLanguage().equals("es", ignoreCase = true)
        } catch (t: Throwable) {
            false
        }
    }

    /**
     * The locale is checked on every call, so a locale change during the process applies to the
     * next text built, not to dialogs already shown.
     */
    private fun localized(es: String, en: String): String {
        return if (isSpanishLocale()) es else en
    }

    @JvmStatic
    fun getReportButtonLabel(): String {
        return localized("Reportar fallo a Velora", "Report bug to Velora")
    }

    @JvmStatic
    fun getVersionName(context: Context?): String {
        // Falls back from the given context to the stored application context. With neither, or
        // when the package lookup throws or yields a blank versionName, a fixed literal is
        // returned instead of an error.
        var ctx = context
        if (ctx == null) {
            ctx = sAppContext
            if (ctx == null) return "0.0.31"
        }
        try {
            val pm = ctx.getPackageManager()
            val info = pm.getPackageInfo(ctx.getPackageName(), 0)
            val rawVersion = info?.versionName
            val trimmed = rawVersion?.trim()
            if (!trimmed.isNullOrEmpty()) return trimmed
        } catch (t: Throwable) {
        }
        return "0.0.31"
    }

    @JvmStatic
    fun getVersionCode(context: Context?): Long {
        // Same fallback chain as getVersionName, ending in a fixed literal code when no context or
        // no package info is available.
        var ctx = context
        if (ctx == null) {
            ctx = sAppContext
            if (ctx == null) return 30L
        }
        try {
            val pm = ctx.getPackageManager()
            val info = pm.getPackageInfo(ctx.getPackageName(), 0)
            if (info == null) return 30L
            // From API 28 the long version code also carries versionCodeMajor in its upper 32
            // bits. Earlier releases only offer the deprecated int versionCode, widened here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return info.longVersionCode
            }
            @Suppress("DEPRECATION")
            return info.versionCode.toLong()
        } catch (t: Throwable) {
        }
        return 30L
    }

    @JvmStatic
    fun installCrashHandler(context: Context?) {
        if (context == null) return
        // Only the first call with a non-null context installs anything. Later calls return at
        // once, so the default handler chain gains at most one link from this code.
        if (!sCrashHandlerInstalled.compareAndSet(false, true)) return

        // Prefers the application context so the stored reference does not hold an Activity. The
        // passed context is kept only when getApplicationContext returns null.
        var appCtx: Context = context
        val app = context.getApplicationContext()
        if (app != null) appCtx = app
        sAppContext = appCtx

        // Track the currently resumed Activity for manual reports.
        if (appCtx is Application) {
            // Lifecycle tracking needs the context to be an Application. Otherwise
            // sResumedActivityRef stays null, and resolveActivity can only unwrap the context it
            // is given.
            try {
                appCtx.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
                    override fun onActivityResumed(activity: Activity) {
                        // Overwritten on each resume, so it holds the most recently resumed
                        // Activity. Pausing or stopping does not clear it; only destroying that
                        // same Activity does.
                        sResumedActivityRef = WeakReference(activity)
                    }
                    // Clears the reference only when the destroyed Activity is the one held, so
                    // destroying some other Activity keeps the reference to the latest resumed
                    // one.
                    override fun onActivityDestroyed(activity: Activity) {
                        val ref = sResumedActivityRef
                        if (ref != null && ref.get() === activity) {
                            sResumedActivityRef = null
                        }
                    }
                    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
                    override fun onActivityStarted(activity: Activity) {}
                    override fun onActivityPaused(activity: Activity) {}
                    override fun onActivityStopped(activity: Activity) {}
                    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
                })
            } catch (t: Throwable) {
            }
        }

        // Read before replacing it, so after being saved the crash continues down the handler
        // chain that existed at install time.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
            override fun uncaughtException(thread: Thread, throwable: Throwable) {
                // The save runs first and swallows its own failures, so a problem writing the file
                // does not stop the crash from reaching the previous handler.
                try {
                    saveLastCrashLocally(appCtx, thread, throwable)
                } catch (t: Throwable) {
                }
                // The identity check stops the handler from calling itself. With no usable
                // previous handler, this process is killed directly, followed by System.exit(10).
                if (previous != null && previous !== this) {
                    previous.uncaughtException(thread, throwable)
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid())
                    System.exit(10)
                }
            }
        })
    }

    private fun saveLastCrashLocally(appCtx: Context?, thread: Thread?, throwable: Throwable?) {
        // Runs from the uncaught-exception handler on whatever thread crashed. It only builds
        // strings and writes one local file.
        if (appCtx == null || throwable == null) return
        val crashFile = File(appCtx.getFilesDir(), LAST_CRASH_FILENAME)
        val threadName = if (thread != null) sanitizeText(thread.name) else "unknown"
        val exClass = extractSanitizedExceptionClass(throwable)
        // The fallback text is never used here, because throwable is non-null at this point, so
        // the trace always comes from the exception.
        val stackTrace = buildSanitizedStackTrace(throwable, null)
        val timestamp = System.currentTimeMillis()
        
        // Layout of the crash file: a few 'Key: value' header lines, then the sanitized stack
        // trace. readSavedCrash returns it trimmed, and collectSanitizedDiagnostics embeds it
        // after sanitizing it again.
        val sb = StringBuilder(1024)
        sb.append("CrashTimeMs: ").append(timestamp).append('\n')
        sb.append("Version: ").append(getVersionName(appCtx)).append(" (").append(getVersionCode(appCtx)).append(")").append('\n')
        sb.append("Thread: ").append(if (threadName.isNotEmpty()) threadName else "unknown").append('\n')
        sb.append("Exception: ").append(exClass).append('\n')
        sb.append(stackTrace)
        
        // The header lines count against the same 2800-char and 2800-byte cap as the trace, so a
        // long version or thread name leaves less room for frames.
        val crashText = truncateToLimits(sb.toString(), MAX_STACK_TRACE_CHARS, MAX_STACK_TRACE_CHARS)
        
        try {
            // The false flag overwrites the file, so only the most recent crash is kept and an
            // older unsent one is lost.
            FileOutputStream(crashFile, false).use { fos ->
                fos.write(crashText.toByteArray(StandardCharsets.UTF_8))
                fos.flush()
            }
        } catch (t: Throwable) {
        }
    }

    private fun readSavedCrash(context: Context?): String {
        if (context == null) return ""
        val crashFile = File(context.getFilesDir(), LAST_CRASH_FILENAME)
        // A missing, non-regular or empty file yields an empty string, which every caller treats
        // as 'no saved crash'.
        if (!crashFile.exists() || !crashFile.isFile() || crashFile.length() <= 0L) return ""
        try {
            FileInputStream(crashFile).use { fis ->
                val text = readStreamBounded(fis, MAX_STACK_TRACE_CHARS)
                return text.trim()
            }
        } catch (t: Throwable) {
            return ""
        }
    }

    internal fun clearSavedCrash(context: Context?) {
        if (context == null) return
        try {
            val crashFile = File(context.getFilesDir(), LAST_CRASH_FILENAME)
            // Called from the prompt's Dismiss button and after a successful manual report. The
            // delete result is ignored, so a file that cannot be removed prompts again on the next
            // launch.
            if (crashFile.exists()) {
                crashFile.delete()
            }
        } catch (t: Throwable) {
        }
    }

    @JvmStatic
    fun maybePromptAfterCrash(activity: Activity?) {
        // isActivityDead already treats null as dead. The separate null test lets Kotlin treat
        // activity as non-null from here on.
        if (isActivityDead(activity)) return
        if (activity == null) return
        // Checked only after the Activity checks, so a call with a dead Activity does not use up
        // the once-per-process chance.
        if (!sCrashPromptChecked.compareAndSet(false, true)) return

        // The file read and the exit-history query run on a daemon thread, and any dialog is
        // posted back to the main looper.
        val appCtx = activity.applicationContext ?: activity
        val bgThread = Thread({
            try {
                var pendingPrompt = false
                var exitReasonLabel: String? = null
                var newestTs = 0L

                // A saved crash file takes priority: when one exists, the system exit history is
                // not consulted and no exit timestamp is recorded.
                val savedCrash = readSavedCrash(appCtx)
                if (savedCrash.length > 0) {
                    pendingPrompt = true
                    exitReasonLabel = localized("Error no controlado de la app", "Unhandled app exception")
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val am = appCtx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                    if (am != null) {
                        // Asks for up to 5 recent exit records of this package; pid 0 means any
                        // process. Only exits[0], the newest record, decides whether to prompt.
                        val exits = am.getHistoricalProcessExitReasons(appCtx.getPackageName(), 0, 5)
                        if (!exits.isNullOrEmpty()) {
                            val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                            val lastPromptedTs = prefs.getLong(KEY_LAST_PROMPTED_EXIT_TS, 0L)
                            
                            val newestExit = exits[0]
                            val reason = newestExit.reason
                            val exitTs = newestExit.timestamp
                            
                            // Example: lastPromptedTs is 1000 and the newest exit is at 2000 with
                            // REASON_ANR, so the user is prompted and 2000 is stored. On the next
                            // launch the same record fails 2000 > 2000 and is skipped. A normal
                            // newest exit suppresses the prompt even if an older record was a
                            // crash.
                            if (exitTs > lastPromptedTs && isAbnormalExitReason(reason)) {
                                pendingPrompt = true
                                exitReasonLabel = formatExitReasonHuman(reason)
                                newestTs = exitTs
                            }
                        }
                    }
                }

                if (pendingPrompt && exitReasonLabel != null) {
                    // Stored before the prompt is shown, so the exit counts as offered even if the
                    // Activity dies before the delayed post runs.
                    if (newestTs > 0) {
                        val prefs = appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                        prefs.edit().putLong(KEY_LAST_PROMPTED_EXIT_TS, newestTs).apply()
                    }
                    val uiHandler = Handler(Looper.getMainLooper())
                    val reasonFinal = exitReasonLabel
                    // Waits 1.2 s on the main thread and re-checks the Activity, since it may have
                    // finished while the background check ran.
                    uiHandler.postDelayed({
                        if (!isActivityDead(activity)) {
                            showPostCrashOptInPrompt(activity, reasonFinal)
                        }
                    }, 1200L)
                }
            } catch (t: Throwable) {
            }
        }, "velora-crash-check")
        // As a daemon, this thread does not keep the process alive; its name labels it in thread
        // dumps.
        bgThread.setDaemon(true)
        bgThread.start()
    }

    private fun showPostCrashOptInPrompt(activity: Activity, reasonLabel: String) {
        try {
            val builder = AlertDialog.Builder(activity, resolveDialogTheme(activity))
            builder.setTitle(localized("Cierre inesperado detectado", "Unexpected close detected"))
            
            val msg = localized(
                "CarbonOffice se cerró de forma inesperada en la sesión anterior ($reasonLabel).\n\n¿Quieres revisar el diagnóstico anónimo y enviarlo a velora.example para ayudarnos a corregirlo?",
                "CarbonOffice closed unexpectedly in the previous session ($reasonLabel).\n\nWould you like to review the anonymized diagnostics and send them to velora.example?"
            )
            builder.setMessage(msg)
            
            // The reason label goes on as prefilledReason. That makes the note optional in the
            // manual dialog and supplies the 'Auto-detected' text when the user types nothing.
            builder.setPositiveButton(localized("Revisar y reportar", "Review & report")) { _, _ ->
                showManualReportDialog(activity, reasonLabel)
            }
            // Only this button deletes the saved crash file. Cancelling the prompt with back or an
            // outside tap leaves the file, so the same crash is offered on the next launch.
            builder.setNegativeButton(localized("Ignorar", "Dismiss")) { _, _ ->
                clearSavedCrash(activity.applicationContext)
            }
            builder.show()
        } catch (t: Throwable) {
        }
    }

    /**
     * Resolves the current Activity and shows the manual report dialog,
     * or a toast when no Activity is available.
     */
    @JvmStatic
    fun openManualReport(context: Context?) {
        val activity = resolveActivity(context)
        if (!isActivityDead(activity) && activity != null) {
            showManualReportDialog(activity, null)
        } else {
            // Used when no live Activity can be found. Only a short toast is shown, and nothing at
            // all when neither the given nor the stored context is available.
            try {
                val appCtx = context?.applicationContext ?: sAppContext
                val toastMsg = localized("Abre la pantalla principal para reportar un error.", "Open the main screen to report an issue.")
                if (appCtx != null) Toast.makeText(appCtx, toastMsg, Toast.LENGTH_SHORT).show()
            } catch (t: Throwable) {
            }
        }
    }

    private fun resolveActivity(context: Context?): Activity? {
        var ctx = context
        var limit = 0
        // Unwraps ContextWrapper layers looking for an Activity, stopping after 12 levels, so the
        // walk is bounded whatever the base-context chain looks like.
        while (ctx is ContextWrapper && limit < 12) {
            if (ctx is Activity) return ctx
            ctx = ctx.getBaseContext()
            limit++
        }
        // Falls back to the tracked resumed Activity, and returns it only if it is neither
        // finishing nor destroyed.
        val ref = sResumedActivityRef
        val held = ref?.get()
        return if (!isActivityDead(held)) held else null
    }

    @JvmStatic
    fun showManualReportDialog(activity: Activity?, prefilledReason: String?): Dialog? {
        if (isActivityDead(activity)) return null
        val act = activity ?: return null
        try {
            val appCtx = act.applicationContext ?: act
            val versionName = getVersionName(appCtx)
            val sdkInt = Build.VERSION.SDK_INT
            
            // The saved crash is read synchronously here and bounded to 2800 chars.
            val savedCrash = readSavedCrash(appCtx)
            // Built once. Its first 1400 chars are previewed below, and the whole string later
            // goes into the payload body through the fallback-text path.
            val diagnostics = collectSanitizedDiagnostics(appCtx, savedCrash)
            // With a saved crash or a prefilled reason the note is optional; otherwise at least 4
            // typed characters are required before sending.
            val hasAutoCrash = savedCrash.isNotEmpty() || (prefilledReason != null && prefilledReason.isNotEmpty())

            // Margins in dp, converted to pixels for this Activity's screen density.
            val pad = dp(act, 20)
            val gap = dp(act, 12)
            val smallGap = dp(act, 8)

            val root = LinearLayout(act)
            root.setOrientation(LinearLayout.VERTICAL)
            root.setPadding(pad, gap, pad, smallGap)

            val labelTop = TextView(act)
            labelTop.setText(localized(
                "Reporte 100% voluntario y anónimo hacia velora.example. Nunca se envían tus documentos, rutas de archivos ni identificadores personales.",
                "100% opt-in anonymous report to velora.example. Documents, file paths, and personal identifiers are never sent."
            ))
            labelTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
            root.addView(labelTop)

            val typeLabel = TextView(act)
            typeLabel.setText(localized("Tipo de problema:", "Issue type:"))
            typeLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
            typeLabel.setTypeface(Typeface.DEFAULT_BOLD)
            val typeLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            typeLp.topMargin = gap
            typeLabel.setLayoutParams(typeLp)
            root.addView(typeLabel)

            // The chosen label itself is sent, in the user's language, so the same issue type
            // arrives as different text depending on the device locale.
            val types = if (isSpanishLocale()) {
                arrayOf("Cierre inesperado / Crash", "Sobrecalentamiento / Lentitud", "Error al abrir o editar documento", "Otro problema")
            } else {
                arrayOf("Unexpected close / Crash", "Overheating / Lag", "Error opening or editing document", "Other issue")
            }
            val spinner = Spinner(act)
            val typeAdapter = ArrayAdapter(act, android.R.layout.simple_spinner_dropdown_item, types)
            spinner.setAdapter(typeAdapter)
            // Position 0 is the crash entry in both lists and also the default, so a prefilled
            // reason leaves the spinner on the crash type.
            if (prefilledReason != null && prefilledReason.isNotEmpty()) {
                spinner.setSelection(0)
            }
            root.addView(spinner)

            val note = EditText(act)
            note.setHint(localized(
                "Describe qué estabas haciendo (ej. abrir hoja de Excel, escribir en Word...)", 
                "Describe what you were doing (e.g., opening Excel sheet, typing in Word...)"
            ))
            note.setInputType(
                InputType.TYPE_CLASS_TEXT
                    or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                    or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            )
            note.setMinLines(3)
            note.setMaxLines(5)
            note.setGravity(Gravity.TOP or Gravity.START)
            // Caps typing at MAX_NOTE_CHARS characters. buildPayloadJson caps the note again after
            // sanitizing.
            note.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(MAX_NOTE_CHARS)))
            val noteLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            noteLp.topMargin = smallGap
            note.setLayoutParams(noteLp)
            root.addView(note)

            val diagLabel = TextView(act)
            diagLabel.setText(localized(
                "Diagnóstico técnico adjunto (v$versionName · API $sdkInt):", 
                "Attached technical diagnostics (v$versionName · API $sdkInt):"
            ))
            diagLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            diagLabel.setTypeface(Typeface.DEFAULT_BOLD)
            val diagLabelLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            diagLabelLp.topMargin = gap
            diagLabel.setLayoutParams(diagLabelLp)
            root.addView(diagLabel)

            val diagScroll = ScrollView(act)
            val diagScrollLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(act, 120)
            )
            diagScrollLp.topMargin = dp(act, 4)
            diagScroll.setLayoutParams(diagScrollLp)
            
            val diagTv = TextView(act)
            // The preview is cut to 1400 chars and 1400 UTF-8 bytes. The report itself carries the
            // full diagnostics string.
            diagTv.setText(truncateToLimits(diagnostics, 1400, 1400))
            diagTv.setTypeface(Typeface.MONOSPACE)
            diagTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
            diagTv.setPadding(smallGap, dp(act, 4), smallGap, dp(act, 4))
            diagScroll.addView(diagTv)
            root.addView(diagScroll)

            // The whole form scrolls as one, with the diagnostics box scrolling inside it at a
            // fixed height of 120 dp.
            val outerScroll = ScrollView(act)
            outerScroll.addView(root)

            // Set on the first valid tap and never reset, so this dialog starts at most one
            // submission even under rapid repeated taps.
            val submitted = AtomicBoolean(false)
            val theme = resolveDialogTheme(act)
            val builder = AlertDialog.Builder(act, theme)
                .setTitle(localized("Reportar error a Velora", "Report bug to Velora"))
                .setView(outerScroll)
                .setPositiveButton(localized("Enviar reporte", "Send report"), null)
                .setNegativeButton(localized("Cancelar", "Cancel"), null)

            val dialog = builder.create()
            dialog.setOnShowListener {
                // The button exists only after show(), which is why it is looked up inside the
                // show listener.
                val posBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                if (posBtn != null) {
                    posBtn.setOnClickListener { _ ->
                        var typedNote = ""
                        try {
                            val text = note.getText()
                            val str = text?.toString()?.trim()
                            if (str != null) typedNote = str
                        } catch (t: Throwable) {
                        }

                        // Validation runs before the submitted flag is set, so a rejected tap
                        // leaves the dialog open and usable for another try.
                        if (!hasAutoCrash && typedNote.length < 4) {
                            val msg = localized("Escribe brevemente qué ocurrió antes de enviar.", "Please briefly describe the issue before sending.")
                            Toast.makeText(act, msg, Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }

                        if (!submitted.compareAndSet(false, true)) return@setOnClickListener

                        val selectedIndex = spinner.getSelectedItemPosition()
                        // An out-of-range position, such as Spinner.INVALID_POSITION (-1), falls
                        // back to the first type.
                        val selectedType = if (selectedIndex >= 0 && selectedIndex < types.size) types[selectedIndex] else types[0]
                        
                        dialog.dismiss()
                        
                        // The type line plus diagnostics travel as fallbackState, which becomes
                        // the body's trace section. finalNote is never empty: it is either the
                        // typed text or an 'Auto-detected' line. With no throwable it also becomes
                        // the start of the title.
                        val fullNote = "Type: $selectedType\n$diagnostics"
                        val finalNote = if (typedNote.isEmpty()) "Auto-detected: ${prefilledReason ?: selectedType}" else typedNote
                        
                        // No throwable is passed, and the empty Runnable means nothing waits for
                        // completion. true makes a successful send delete the saved crash file.
                        submitWithProgress(act, null, fullNote, finalNote, Runnable {}, true)
                    }
                }
            }
            dialog.show()
            return dialog
        } catch (t: Throwable) {
            Log.w(TAG, "Unable to show manual bug report dialog: ${t.message}")
            return null
        }
    }

    @JvmStatic
    fun collectSanitizedDiagnostics(context: Context?, savedCrash: String?): String {
        val sb = StringBuilder(1024)
        sb.append("App: $APP_NAME v").append(getVersionName(context))
          .append(" (").append(getVersionCode(context)).append(")").append('\n')
        sb.append("Android API: ").append(Build.VERSION.SDK_INT)
        
        try {
            // Only the primary ABI is listed, sanitized like all other text.
            val abis = Build.SUPPORTED_ABIS
            if (abis != null && abis.isNotEmpty() && abis[0] != null) {
                sb.append(" · ABI: ").append(sanitizeText(abis[0]))
            }
        } catch (t: Throwable) {
        }
        sb.append('\n')
        
        try {
            val rt = Runtime.getRuntime()
            // Used heap is total minus free of the current Java heap, divided down to whole MB.
            // For example, 50 MB total with 12.4 MB free gives 37.
            val usedHeap = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024)
            val maxHeap = rt.maxMemory() / (1024 * 1024)
            sb.append("Heap: ").append(usedHeap).append(" MB / ").append(maxHeap).append(" MB")
        } catch (t: Throwable) {
        }
        
        if (context != null) {
            try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                if (am != null) {
                    val memInfo = ActivityManager.MemoryInfo()
                    am.getMemoryInfo(memInfo)
                    // availMem and totalMem are byte counts, and integer division drops the
                    // fraction, so anything under 1 MB shows as 0.
                    val availRam = memInfo.availMem / (1024 * 1024)
                    val totalRam = memInfo.totalMem / (1024 * 1024)
                    sb.append(" · RAM: ").append(availRam).append("/").append(totalRam).append(" MB")
                    // lowMemory is the system's own low-memory flag for the whole device, not only
                    // for this app.
                    if (memInfo.lowMemory) {
                        sb.append(" [LOW]")
                    }
                }
            } catch (t: Throwable) {
            }
            
            // Thermal status needs API 29 (Q); on older devices this field is left out of the
            // line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    if (pm != null) {
                        val status = pm.currentThermalStatus
                        sb.append(" · Thermal: ").append(formatThermalStatus(status))
                    }
                } catch (t: Throwable) {
                }
            }
        }
        sb.append('\n')
        
        // The saved crash is sanitized again and cut to 2200 chars. Because the overall result is
        // capped at 2800 chars at the end, a long crash section can crowd out the exit history
        // that follows.
        if (!savedCrash.isNullOrBlank()) {
            sb.append("\n--- Last Unhandled Crash ---\n")
            sb.append(truncateToLimits(sanitizeText(savedCrash), 2200, 2200))
            sb.append('\n')
        }
        
        // The exit history needs API 30 (R). Up to 5 records are fetched and the first 3 are
        // listed, each with its reason code, status, importance, memory in MB and age in minutes.
        if (context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                if (am != null) {
                    val exits = am.getHistoricalProcessExitReasons(context.getPackageName(), 0, 5)
                    if (exits.isNotEmpty()) {
                        val now = System.currentTimeMillis()
                        var capturedTrace: String? = null
                        var headerWritten = false
                        for (i in 0 until Math.min(exits.size, 3)) {
                            val exit = exits[i] ?: continue
                            if (!headerWritten) {
                                sb.append("\n--- Recent Process Exits ---\n")
                                headerWritten = true
                            }
                            val reasonCode = formatExitReasonCode(exit.reason)
                            val status = exit.status
                            val importance = exit.importance
                            // pss and rss are reported in kB, so dividing by 1024 gives whole MB.
                            val pssMB = exit.pss / 1024
                            val rssMB = exit.rss / 1024
                            // Age in whole minutes, clamped at 0 if the recorded time is ahead of
                            // the clock; for example, an exit 150000 ms ago shows age=2m.
                            val ageMin = Math.max(0L, (now - exit.timestamp) / 60000)
                            
                            sb.append("#").append(i + 1).append(" ")
                              .append(reasonCode)
                              .append(" status=").append(status)
                              .append(" imp=").append(importance)
                              .append(" pss=").append(pssMB).append("MB")
                              .append(" rss=").append(rssMB).append("MB")
                              .append(" age=").append(ageMin).append("m")
                              
                            val desc = sanitizeText(exit.description)
                            if (desc.length > 0) {
                                // Newlines become spaces so each exit stays on one line, and the
                                // description is cut to 120 chars and 140 bytes.
                                sb.append(" · ").append(truncateToLimits(desc.replace('\n', ' '), 120, 140))
                            }
                            sb.append('\n')
                            
                            // At most one trace is attached: from the first ANR among the listed
                            // exits, or from the first Java crash when no saved crash file exists,
                            // because a saved crash already contributes its own trace.
                            if (capturedTrace == null && (exit.reason == ApplicationExitInfo.REASON_ANR || 
                                (exit.reason == ApplicationExitInfo.REASON_CRASH && savedCrash.isNullOrBlank()))) {
                                capturedTrace = extractSanitizedMainTrace(exit)
                            }
                        }
                        if (!capturedTrace.isNullOrEmpty()) {
                            sb.append("\n--- Last ANR/Exit Main Trace ---\n").append(capturedTrace).append('\n')
                        }
                    }
                }
            } catch (t: Throwable) {
            }
        }
        
        val result = sb.toString().trim()
        // The combined text is capped at 2800 chars and bytes, so later sections are the ones lost
        // when earlier ones are long.
        return truncateToLimits(result, MAX_STACK_TRACE_CHARS, MAX_STACK_TRACE_CHARS)
    }

    // Keeps only the "main" thread header and its frames from the exit trace.
    private fun extractSanitizedMainTrace(exit: ApplicationExitInfo?): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || exit == null) return null
        try {
            // traceInputStream is null when the system kept no trace for this exit. The reader
            // closes the stream through use.
            val traceStream = exit.traceInputStream ?: return null
            BufferedReader(InputStreamReader(traceStream, StandardCharsets.UTF_8)).use { reader ->
                val sb = StringBuilder(1024)
                var count = 0
                var inMain = false
                var collected = 0
                // Scans at most 600 lines and keeps at most 28, stopping once the text passes
                // about 1150 chars. This bounds both the work and the output for large dumps.
                val maxLinesToScan = 600
                val maxLinesCollected = 28
                
                while (count < maxLinesToScan && collected < maxLinesCollected && sb.length < 1150) {
                    val line = reader.readLine() ?: break
                    count++
                    if (!inMain) {
                        // Thread sections start with a quoted thread name. Everything before the
                        // main thread's header is skipped.
                        if (line.startsWith("\"main\"")) {
                            inMain = true
                            val sanitizedHeader = sanitizeText(line)
                            if (sanitizedHeader.length > 0) {
                                sb.append(truncateToLimits(sanitizedHeader, 100, 120)).append('\n')
                                collected++
                            }
                        }
                    } else {
                        val trimmedLine = line.trim()
                        // A blank line ends the main section only after more than two lines were
                        // kept. Earlier blank lines are skipped, so a gap right after the header
                        // does not end the capture.
                        if (trimmedLine.isEmpty()) {
                            if (collected > 2) break
                            continue
                        }
                        // A different quoted header means the next thread's section has begun.
                        if (line.startsWith("\"") && !line.startsWith("\"main\"")) {
                            break
                        }
                        // Only stack frames, lock and wait lines, and the first native frame are
                        // kept. Other lines, such as thread state details, are dropped.
                        if (trimmedLine.startsWith("at ") || 
                            trimmedLine.startsWith("- waiting") || 
                            trimmedLine.startsWith("- locked") || 
                            trimmedLine.startsWith("native: #0")) {
                            val sanitizedFrame = sanitizeText(trimmedLine)
                            if (sanitizedFrame.length > 0) {
                                sb.append("  ").append(truncateToLimits(sanitizedFrame, 140, 160)).append('\n')
                                collected++
                            }
                        }
                    }
                }
                val capturedText = sb.toString().trim()
                if (capturedText.isNotEmpty()) {
                    // A final cap, in case the last kept line pushed the text past the loop's
                    // 1150-char check.
                    return truncateToLimits(capturedText, 1150, 1150)
                }
            }
        } catch (t: Throwable) {
        }
        return null
    }

    private fun formatExitReasonCode(reason: Int): String {
        // Short uppercase codes for the diagnostics text. An unlisted reason is written as REASON_
        // followed by its number.
        return when (reason) {
            ApplicationExitInfo.REASON_ANR -> "ANR"
            ApplicationExitInfo.REASON_CRASH -> "JAVA_CRASH"
            ApplicationExitInfo.REASON_CRASH_NATIVE -> "NATIVE_CRASH"
            ApplicationExitInfo.REASON_LOW_MEMORY -> "LOW_MEMORY_OOM"
            ApplicationExitInfo.REASON_EXIT_SELF -> "EXIT_SELF"
            ApplicationExitInfo.REASON_SIGNALED -> "SIGNALED"
            ApplicationExitInfo.REASON_USER_STOPPED -> "USER_STOPPED"
            ApplicationExitInfo.REASON_USER_REQUESTED -> "USER_CLOSED"
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "EXCESSIVE_RESOURCES"
            ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "INIT_FAIL"
            else -> "REASON_$reason"
        }
    }

    private fun formatExitReasonHuman(reason: Int): String {
        // Localized wording for the prompt. The reasons accepted by isAbnormalExitReason each get
        // their own phrase, and everything else shares a generic label.
        return when (reason) {
            ApplicationExitInfo.REASON_ANR -> localized("bloqueo / ANR", "app not responding / ANR")
            ApplicationExitInfo.REASON_CRASH -> localized("error de aplicación", "application crash")
            ApplicationExitInfo.REASON_CRASH_NATIVE -> localized("fallo nativo", "native crash")
            ApplicationExitInfo.REASON_LOW_MEMORY -> localized("memoria insuficiente / OOM", "low memory / OOM")
            ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> localized("uso excesivo de recursos", "excessive resource usage")
            else -> localized("cierre inesperado", "unexpected exit")
        }
    }

    private fun formatThermalStatus(status: Int): String {
        // Names for PowerManager thermal levels. An unlisted level is written as STATUS_ followed
        // by its number.
        return when (status) {
            PowerManager.THERMAL_STATUS_NONE -> "NONE"
            PowerManager.THERMAL_STATUS_LIGHT -> "LIGHT"
            PowerManager.THERMAL_STATUS_MODERATE -> "MODERATE"
            PowerManager.THERMAL_STATUS_SEVERE -> "SEVERE"
            PowerManager.THERMAL_STATUS_CRITICAL -> "CRITICAL"
            PowerManager.THERMAL_STATUS_EMERGENCY -> "EMERGENCY"
            PowerManager.THERMAL_STATUS_SHUTDOWN -> "SHUTDOWN"
            else -> "STATUS_$status"
        }
    }

    private fun resolveDialogTheme(context: Context): Int {
        try {
            // Picks the dark or light device-default alert theme from the night-mode bits of
            // uiMode. Returning 0 on failure makes AlertDialog.Builder use the context's own alert
            // dialog theme.
            val flags = context.getResources().getConfiguration().uiMode
            val nightMode = flags and Configuration.UI_MODE_NIGHT_MASK
            if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                return android.R.style.Theme_DeviceDefault_Dialog_Alert
            }
            return android.R.style.Theme_DeviceDefault_Light_Dialog_Alert
        } catch (t: Throwable) {
            return 0
        }
    }

    @JvmStatic
    fun sanitizeText(raw: String?): String {
        if (raw == null || raw.isEmpty()) return ""
        var s: String = raw
        // Line endings are unified first, so every later step only has to deal with \n.
        s = s.replace("\r\n", "\n").replace('\r', '\n')
        
        s = CONTENT_URI_PATTERN.matcher(s).replaceAll("[redacted-uri]")
        s = FILE_URI_PATTERN.matcher(s).replaceAll("[redacted-path]")
        s = HTTP_URL_PATTERN.matcher(s).replaceAll("[redacted-url]")
        s = QUOTED_SENSITIVE_PATH_PATTERN.matcher(s).replaceAll("\"[redacted-path]\"")
        s = PATH_WITH_DOC_EXT_PATTERN.matcher(s).replaceAll("[redacted-path]")
        s = SENSITIVE_PATH_PATTERN.matcher(s).replaceAll("[redacted-path]")
        s = STANDALONE_DOC_NAME_PATTERN.matcher(s).replaceAll("[redacted-file]")
        // Emails and IPv4-like numbers are handled last among the patterns, after paths, URIs and
        // URLs are already markers.
        s = EMAIL_PATTERN.matcher(s).replaceAll("[redacted-email]")
        s = IPV4_PATTERN.matcher(s).replaceAll("[redacted-ip]")
        
        // Drops control characters except newline and tab, DEL (127) included. Every character
        // from code 32 up, apart from 127, is kept, including non-ASCII text.
        val sb = StringBuilder(s.length)
        for (i in 0 until s.length) {
            val c = s[i]
            if (c == '\n' || c == '\t') {
                sb.append(c)
            } else if (c.code >= 32 && c.code != 127) {
                sb.append(c)
            }
        }
        s = sb.toString()
        
        // appendReplacement uses quoteReplacement, so a run of '$' or '\' is copied literally
        // instead of being read as a group reference.
        val runMatcher = LONG_CHAR_RUN_PATTERN.matcher(s)
        val runBuffer = StringBuffer()
        while (runMatcher.find()) {
            val ch = runMatcher.group(1) ?: ""
            val repl = ch + ch + ch
            runMatcher.appendReplacement(runBuffer, Matcher.quoteReplacement(repl))
        }
        runMatcher.appendTail(runBuffer)
        s = runBuffer.toString()
        
        return s.trim()
    }

    @JvmStatic
    fun extractSanitizedExceptionClass(throwable: Throwable?): String {
        // A null throwable is labelled UserReport, and a class name that cannot be read or is
        // blank is labelled UnknownError.
        if (throwable == null) return "UserReport"
        var rawClass: String? = null
        try {
            rawClass = throwable.javaClass.getName()
        } catch (t: Throwable) {
        }
        if (rawClass == null || rawClass.isBlank()) return "UnknownError"
        // Even the class name goes through sanitizeText and is capped at 120 chars, so any part
        // matching a redaction pattern is replaced like other text.
        val sanitized = sanitizeText(rawClass).replace('\n', ' ').trim()
        return if (sanitized.isEmpty()) "UnknownError" else truncateToLimits(sanitized, 120, 120)
    }

    private fun shortClassName(fullClassName: String?): String {
        // Keeps the part after the last dot; for example, java.lang.IllegalStateException gives
        // IllegalStateException. With no dot or a trailing dot the input comes back unchanged.
        // Only the title uses it.
        if (fullClassName == null || fullClassName.isEmpty()) return "BugReport"
        val lastDot = fullClassName.lastIndexOf('.')
        if (lastDot >= 0 && lastDot + 1 < fullClassName.length) {
            return fullClassName.substring(lastDot + 1)
        }
        return fullClassName
    }

    @JvmStatic
    fun buildSanitizedStackTrace(throwable: Throwable?, fallbackState: String?): String {
        val sb = StringBuilder(1024)
        // Without a throwable, the sanitized fallback text is the whole result. The manual and
        // document flows use this to carry their diagnostics into the body.
        if (throwable == null) {
            val fallbackSan = sanitizeText(fallbackState)
            if (fallbackSan.length > 0) {
                sb.append(truncateToLimits(fallbackSan, MAX_STACK_TRACE_CHARS, MAX_STACK_TRACE_CHARS))
            } else {
                sb.append("No stack trace available.")
            }
            return truncateToLimits(sb.toString(), MAX_STACK_TRACE_CHARS, MAX_STACK_TRACE_CHARS)
        }
        
        var cause: Throwable? = throwable
        var causeDepth = 0
        // Walks the cause chain while under the depth and size caps. Each throwable adds one
        // header line (class plus one-line message), then its frames.
        while (cause != null && causeDepth < MAX_CAUSE_DEPTH && sb.length < MAX_STACK_TRACE_CHARS) {
            if (causeDepth > 0) {
                sb.append("\nCaused by: ")
            }
            sb.append(extractSanitizedExceptionClass(cause))
            
            var msg: String? = null
            try {
                msg = cause.message
            } catch (t: Throwable) {
            }
            val msgSan = sanitizeText(msg)
            if (msgSan.length > 0) {
                // Message newlines become spaces so each header stays on one line, and the message
                // is cut to 240 chars and 320 bytes.
                sb.append(": ").append(truncateToLimits(msgSan.replace('\n', ' '), 240, 320))
            }
            
            val frames: Array<StackTraceElement?>? = try {
                cause.stackTrace
            } catch (t: Throwable) {
                null
            }
            if (!frames.isNullOrEmpty()) {
                val frameCount = Math.min(frames.size, MAX_FRAMES_PER_CAUSE)
                var previousLine: String? = null
                var repeatCount = 0
                // Consecutive identical frames are folded. For example, frames A, B, B, B, C print
                // as A, B, '... (repeated 2 more)', C.
                for (i in 0 until frameCount) {
                    if (sb.length >= MAX_STACK_TRACE_CHARS) break
                    val frame = frames[i] ?: continue
                    val lineStr = formatFrameLine(frame)
                    if (lineStr == previousLine) {
                        repeatCount++
                    } else {
                        if (repeatCount > 0) {
                            sb.append("\n  ... (repeated ").append(repeatCount).append(" more)")
                            repeatCount = 0
                        }
                        sb.append("\n  at ").append(lineStr)
                        previousLine = lineStr
                    }
                }
                if (repeatCount > 0 && sb.length < MAX_STACK_TRACE_CHARS) {
                    sb.append("\n  ... (repeated ").append(repeatCount).append(" more)")
                }
                // Frames past the 40-frame cap are counted; for example, 55 frames add '... 15
                // more frames'.
                if (frames.size > frameCount && sb.length < MAX_STACK_TRACE_CHARS) {
                    val omitted = frames.size - frameCount
                    sb.append("\n  ... ").append(omitted).append(" more frames")
                }
            }
            
            var nextCause: Throwable? = null
            try {
                nextCause = cause.cause
            } catch (t: Throwable) {
            }
            // A throwable that is its own cause ends the walk. Longer cycles are bounded by
            // MAX_CAUSE_DEPTH.
            if (nextCause === cause) break
            cause = nextCause
            causeDepth++
        }
        
        val builtStr = sb.toString()
        val trimmed = builtStr.trim()
        // The loop can overshoot the cap by its last appended line. The text is then cut to 2780
        // chars and bytes and marked '[truncated]', which gives at most 2792 characters.
        if (trimmed.length > MAX_STACK_TRACE_CHARS) {
            return truncateToLimits(trimmed, MAX_STACK_TRACE_CHARS - 20, MAX_STACK_TRACE_CHARS - 20) + "\n[truncated]"
        }
        return trimmed
    }

    private fun formatFrameLine(frame: StackTraceElement): String {
        // Renders Class.method(File:line) with class, method and file names sanitized. Native
        // frames show 'Native Method', and a negative line number is left out.
        val className = sanitizeText(frame.className)
        val methodName = sanitizeText(frame.methodName)
        val fileName = frame.fileName
        val line = frame.lineNumber
        
        val sb = StringBuilder(96)
        sb.append(if (className.isEmpty()) "Unknown" else className)
          .append('.')
          .append(if (methodName.isEmpty()) "unknown" else methodName)
          .append('(')
          
        if (frame.isNativeMethod) {
            sb.append("Native Method")
        } else if (fileName != null && fileName.isNotEmpty()) {
            val fileSan = sanitizeText(fileName)
            sb.append(if (fileSan.isEmpty()) "Unknown Source" else fileSan)
            if (line >= 0) {
                sb.append(':').append(line)
            }
        } else {
            sb.append("Unknown Source")
        }
        sb.append(')')
        return sb.toString()
    }

    internal fun truncateToLimits(text: String?, maxChars: Int, maxUtf8Bytes: Int): String {
        // Null and empty input both give an empty string, so callers can pass unchecked text.
        if (text == null || text.isEmpty()) return ""
        
        var clipped: String = text
        // First a plain character cut. A high surrogate left at the end is dropped, so the result
        // never ends with half a surrogate pair.
        if (clipped.length > maxChars) {
            clipped = clipped.substring(0, maxChars)
        }
        if (clipped.isNotEmpty() && Character.isHighSurrogate(clipped[clipped.length - 1])) {
            clipped = clipped.substring(0, clipped.length - 1)
        }
        
        // If the UTF-8 form is still over budget, the string is shortened by half the byte excess
        // per round (at least 1 char) and re-encoded. For example, 100 three-byte chars (300
        // bytes) with a 240-byte limit drop 30 chars to 70 (210 bytes), and that prefix is
        // returned.
        var utf8 = clipped.toByteArray(StandardCharsets.UTF_8)
        if (utf8.size <= maxUtf8Bytes) return clipped
        
        var length = clipped.length
        while (length > 0) {
            length = Math.max(0, length - Math.max(1, (utf8.size - maxUtf8Bytes) / 2))
            // Steps back one more char when the cut would split a surrogate pair, so 4-byte
            // characters are either kept whole or dropped whole.
            if (length > 0 && Character.isLowSurrogate(clipped[length]) && Character.isHighSurrogate(clipped[length - 1])) {
                length--
            } else if (length > 0 && Character.isHighSurrogate(clipped[length - 1])) {
                length--
            }
            val prefix = clipped.substring(0, length)
            utf8 = prefix.toByteArray(StandardCharsets.UTF_8)
            if (utf8.size <= maxUtf8Bytes) return prefix
        }
        // Reached only when no non-empty prefix fits, for example with a byte limit of 0.
        return ""
    }

    @JvmStatic
    @Throws(Exception::class)
    fun buildPayloadJson(context: Context?, throwable: Throwable?, fallbackState: String?, userNote: String?): JSONObject {
        val versionName = getVersionName(context)
        val versionCode = getVersionCode(context)
        val sdkInt = Build.VERSION.SDK_INT
        
        val exClass = extractSanitizedExceptionClass(throwable)
        val shortClass = shortClassName(exClass)
        
        val noteSan = sanitizeText(userNote)
        // The length check uses the sanitized note. When it is cut, the byte budget is twice the
        // char cap.
        val note = if (noteSan.length > MAX_NOTE_CHARS) {
            truncateToLimits(noteSan, MAX_NOTE_CHARS, MAX_NOTE_CHARS * 2)
        } else {
            noteSan
        }
        
        val stackTrace = buildSanitizedStackTrace(throwable, fallbackState)
        // The language tag is always 'es' or 'en', decided by the same locale test as the dialog
        // texts.
        val lang = if (isSpanishLocale()) "es" else "en"
        
        // The title is '[APP_NAME v<version>] ' plus the short exception class. Without a
        // throwable it uses the first 70 chars of the note instead, or the UserReport label when
        // the note is empty.
        val titleBase = "[$APP_NAME v$versionName] " + if (throwable != null) {
            shortClass
        } else {
            if (note.length > 0) truncateToLimits(note.replace('\n', ' ').trim(), 70, 90) else shortClass
        }
        val title = truncateToLimits(titleBase.replace('\n', ' ').trim(), MAX_TITLE_CHARS, MAX_TITLE_CHARS)
        val finalTitle = if (title.length < 3) "$APP_NAME bug report" else title
        
        val bodyBuilder = StringBuilder(1024)
        // Body lines: fixed app metadata, an Exception line only when there is a throwable, a Note
        // line only when the note is non-empty, then the trace or the fallback text.
        bodyBuilder.append("App: ").append(APP_NAME).append('\n')
                   .append("Version: ").append(versionName).append(" (").append(versionCode).append(")").append('\n')
                   .append("Android SDK: ").append(sdkInt).append('\n')
                   .append("Room: ").append(ROOM_NAME).append('\n')
        if (throwable != null) {
            bodyBuilder.append("Exception: ").append(exClass).append('\n')
        }
        if (note.length > 0) {
            bodyBuilder.append("Note: ").append(note).append('\n')
        }
        bodyBuilder.append('\n')
                   .append("Diagnostics / Stack trace:").append('\n')
                   .append(stackTrace)
                   
        // Trimmed, then capped at 3950 chars and 4096 UTF-8 bytes. The cut falls at the end, so
        // the trailing part of the trace is lost first.
        val fullBody = truncateToLimits(bodyBuilder.toString().trim(), MAX_BODY_CHARS, MAX_BODY_UTF8_BYTES)
        val finalBody = if (fullBody.length < 8) {
            "CarbonOffice bug report (SDK $sdkInt)"
        } else {
            fullBody
        }
        
        // The author_contact, author_avatar, origin_url and website fields are always empty
        // strings, is_private is always true, and author_name is the app name.
        val payload = JSONObject()
        payload.put("title", finalTitle)
        payload.put("body", finalBody)
        payload.put("origin_site", ORIGIN_SITE)
        payload.put("origin_url", "")
        payload.put("category", CATEGORY)
        payload.put("is_private", true)
        payload.put("author_name", APP_NAME)
        payload.put("author_avatar", "")
        payload.put("author_contact", "")
        payload.put("original_lang", lang)
        payload.put("lang", lang)
        payload.put("website", "")
        
        return payload
    }

    /** Coarse size bucket for diagnostics (no exact byte counts). */
    @JvmStatic
    fun sizeBucketLabel(sizeBytes: Long): String {
        // Boundaries are decimal and exclusive: 9999 bytes is '<10 KB', 10000 is '10–100 KB', and
        // 50000000 is '>50 MB'. Zero or negative sizes read '0 B'.
        return when {
            sizeBytes <= 0L -> "0 B"
            sizeBytes < 10_000L -> "<10 KB"
            sizeBytes < 100_000L -> "10–100 KB"
            sizeBytes < 1_000_000L -> "100 KB–1 MB"
            sizeBytes < 10_000_000L -> "1–10 MB"
            sizeBytes < 50_000_000L -> "10–50 MB"
            else -> ">50 MB"
        }
    }

    @JvmStatic
    fun buildDocumentFailureDiagnostics(report: DocumentFailureReport): String {
        // A blank engine error becomes unknown_error and a blank container becomes unknown. The
        // engine error and extra details are each cut to 500 chars and 700 bytes.
        val engineErr = sanitizeText(report.engineError).ifBlank { "unknown_error" }
        val extra = sanitizeText(report.extraContext)
        val sb = StringBuilder(512)
        sb.append("FailureType: DocumentFailure\n")
            .append("Stage: ").append(sanitizeText(report.stage)).append('\n')
            .append("Viewer: ").append(sanitizeText(report.viewerName)).append('\n')
            .append("Format: ").append(sanitizeText(report.formatBadge)).append('\n')
            .append("Container: ").append(sanitizeText(report.detectedContainer).ifBlank { "unknown" }).append('\n')
            .append("SizeBucket: ").append(sizeBucketLabel(report.fileSizeBytes)).append('\n')
        // The header bytes appear only when present, limited to their first 24 characters.
        if (report.magicHex.isNotBlank()) {
            sb.append("HeaderMagic: ").append(report.magicHex.take(24)).append('\n')
        }
        sb.append("EngineError: ").append(truncateToLimits(engineErr, 500, 700)).append('\n')
        if (extra.isNotEmpty()) {
            sb.append("Details: ").append(truncateToLimits(extra, 500, 700)).append('\n')
        }
        return sb.toString()
    }

    /**
     * Input to the document-failure flow. A stage of 'visual' switches the dialog to the
     * rendering-problem wording; any other value is treated as an open failure and is also written
     * into the note. sourceFilePath is used only when it names a readable, non-empty regular file.
     */
    data class DocumentFailureReport(
        val stage: String,
        val formatBadge: String,
        val detectedContainer: String,
        val fileSizeBytes: Long,
        val magicHex: String,
        val engineError: String,
        val viewerName: String,
        val extraContext: String = "",
        /** Optional local path for the opt-in file sample upload. */
        val sourceFilePath: String? = null,
    )

    /**
     * Opt-in dialog after a viewer/engine failure (open or visual stage).
     * On send, submits technical diagnostics and, if the user opts in, a copy of the file.
     */
    @JvmStatic
    fun showDocumentFailureDialog(
        activity: Activity?,
        report: DocumentFailureReport,
        onFinished: Runnable? = null,
    ): Dialog? {
        /**
         * finishOnce runs onFinished at most once, whichever of the buttons, cancel, dismiss, an
         * error or the send result reaches it first. Exceptions from the callback are swallowed.
         */
        val finishedOnce = AtomicBoolean(false)
        val finishOnce = Runnable {
            if (finishedOnce.compareAndSet(false, true) && onFinished != null) {
                try {
                    onFinished.run()
                } catch (t: Throwable) {
                }
            }
        }
        /**
         * With no live Activity, onFinished still runs at once, so the caller is not left waiting.
         */
        if (isActivityDead(activity) || activity == null) {
            finishOnce.run()
            return null
        }
        return try {
            val diagnostics = buildDocumentFailureDiagnostics(report)
            val versionName = getVersionName(activity)
            val sdkInt = Build.VERSION.SDK_INT
            val pad = dp(activity, 20)
            val gap = dp(activity, 12)
            val smallGap = dp(activity, 8)
            val root = LinearLayout(activity)
            root.orientation = LinearLayout.VERTICAL
            root.setPadding(pad, gap, pad, smallGap)

            // The attach offer appears only for a readable regular file with content. Without one,
            // the dialog text says no document is uploaded.
            val sourceFile = report.sourceFilePath
                ?.takeIf { it.isNotBlank() }
                ?.let { File(it) }
                ?.takeIf { it.isFile && it.canRead() && it.length() > 0L }

            // 'visual' selects the rendering-problem texts; every other stage uses the
            // open-failure texts and titles.
            val isVisualStage = report.stage == "visual"
            val copyBlock = if (sourceFile != null) {
                if (isVisualStage) {
                    localized(
                        "Envía un reporte técnico a velora.example para corregir fallos visuales o de lectura en este formato. Tu documento solo se adjunta si marcas la casilla opcional.",
                        "Send a technical report to velora.example to fix visual or parsing issues for this format. Your document is only attached if you check the optional box below.",
                    )
                } else {
                    localized(
                        "Envía el diagnóstico técnico de este fallo al abrir el documento directamente a velora.example. Tu archivo solo se adjunta si marcas la casilla opcional.",
                        "Send technical diagnostics for this document open failure straight to velora.example. Your file is only attached if you check the optional box below.",
                    )
                }
            } else {
                if (isVisualStage) {
                    localized(
                        "Envía un reporte técnico a velora.example para corregir fallos visuales o de lectura en este formato. No se sube tu documento ni rutas personales.",
                        "Send a technical report to velora.example to fix visual or parsing issues for this format. Your document and personal paths are never uploaded.",
                    )
                } else {
                    localized(
                        "Envía el diagnóstico técnico de este fallo al abrir el documento directamente a velora.example. No se sube tu archivo ni nombres/rutas personales.",
                        "Send technical diagnostics for this document open failure straight to velora.example. Your file and personal names/paths are never uploaded.",
                    )
                }
            }
            val labelTop = TextView(activity)
            labelTop.text = copyBlock
            labelTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
            root.addView(labelTop)

            val diagScroll = ScrollView(activity)
            val diagLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(activity, 128),
            )
            diagLp.topMargin = smallGap
            diagScroll.layoutParams = diagLp
            val diagTv = TextView(activity)
            // The preview adds a version line above the diagnostics. Only the diagnostics string
            // itself becomes the body's trace section; the version reaches the body through
            // buildPayloadJson's own header lines.
            diagTv.text = buildString {
                append("CarbonOffice v")
                append(versionName)
                append(" · Android API ")
                append(sdkInt)
                append('\n')
                append(diagnostics)
            }
            diagTv.typeface = Typeface.MONOSPACE
            diagTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.8f)
            diagTv.setPadding(smallGap, dp(activity, 4), smallGap, dp(activity, 4))
            diagScroll.addView(diagTv)
            root.addView(diagScroll)

            val noteInput = EditText(activity)
            noteInput.hint = if (isVisualStage) {
                localized(
                    "Describe qué se ve mal (ej. diapositiva en blanco, tablas cortadas, fórmula...)",
                    "Describe what looks wrong (e.g. blank slide, clipped table, formula...)",
                )
            } else {
                localized(
                    "Nota opcional (ej. archivo de WhatsApp, con contraseña, PowerPoint con gráficos...)",
                    "Optional note (e.g. file from WhatsApp, password-protected, PowerPoint with charts...)",
                )
            }
            noteInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            noteInput.minLines = 2
            noteInput.maxLines = 4
            noteInput.gravity = Gravity.TOP or Gravity.START
            noteInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(MAX_NOTE_CHARS))
            val noteLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            )
            noteLp.topMargin = gap
            noteInput.layoutParams = noteLp
            root.addView(noteInput)

            var attachCheck: CheckBox? = null
            if (sourceFile != null) {
                val size = sourceFile.length()
                // A file over PendingBugSampleQueue.MAX_SINGLE_FILE_BYTES gets a disabled, dimmed
                // checkbox. The submit check requires isEnabled, so such a send carries
                // diagnostics only.
                val attachable = size <= PendingBugSampleQueue.MAX_SINGLE_FILE_BYTES
                val cb = CheckBox(activity)
                // Unchecked by default, so a file copy is included only after an explicit tick.
                cb.isChecked = false
                cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                if (attachable) {
                    cb.isEnabled = true
                    cb.text = localized(
                        "Adjuntar copia de este archivo (${PendingBugSampleQueue.formatHumanSize(size)}) para estudiarlo y corregir el fallo",
                        "Attach a copy of this file (${PendingBugSampleQueue.formatHumanSize(size)}) to inspect and fix the bug",
                    )
                } else {
                    cb.isEnabled = false
                    cb.alpha = 0.65f
                    cb.text = localized(
                        "Archivo > 25 MB (solo se enviará el diagnóstico técnico)",
                        "File > 25 MB (only technical diagnostics will be sent)",
                    )
                }
                val cbLp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                )
                cbLp.topMargin = gap
                cb.layoutParams = cbLp
                attachCheck = cb
                root.addView(cb)

                if (attachable) {
                    val storageNote = TextView(activity)
                    storageNote.text = localized(
                        "Se guarda temporalmente en velora.example (límite 1 GB) y se elimina del servidor tras analizar el fallo. Si no hay conexión o el servidor está lleno, quedará pendiente en tu celular hasta poder enviarse.",
                        "Stored temporarily on velora.example (1 GB limit) and deleted from the server after analyzing the bug. If offline or the server is full, it stays queued on your phone until it can be sent.",
                    )
                    storageNote.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
                    storageNote.alpha = 0.78f
                    storageNote.setPadding(dp(activity, 32), dp(activity, 2), 0, dp(activity, 4))
                    root.addView(storageNote, LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ))
                }
            }

            val outerScroll = ScrollView(activity)
            outerScroll.addView(root)

            // The builder's listener closes the dialog on tap. The flag blocks a second send, and
            // tells the dismiss listener not to finish early, since the send path calls finishOnce
            // later.
            val submitted = AtomicBoolean(false)
            val titleText = if (isVisualStage) {
                localized("Reportar fallo de visualización", "Report visual issue")
            } else {
                localized("Reportar fallo al abrir (${report.formatBadge})", "Report open failure (${report.formatBadge})")
            }
            val positiveLabel = localized("Enviar a velora.example", "Send to velora.example")
            val dialog = AlertDialog.Builder(activity, resolveDialogTheme(activity))
                .setTitle(titleText)
                .setView(outerScroll)
                .setPositiveButton(positiveLabel) { _, _ ->
                    if (!submitted.compareAndSet(false, true)) return@setPositiveButton
                    val typedNote = try {
                        noteInput.text?.toString()?.trim().orEmpty()
                    } catch (t: Throwable) {
                        ""
                    }
                    // The sent note starts with a fixed summary naming the format badge (and the
                    // stage for open failures), followed by ': ' and the typed text when there is
                    // any.
                    val fullNote = buildString {
                        append(
                            if (isVisualStage) {
                                "Fallo visual ${report.formatBadge}"
                            } else {
                                "Fallo al abrir ${report.formatBadge} (${report.stage})"
                            },
                        )
                        if (typedNote.isNotEmpty()) append(": ").append(typedNote)
                    }
                    val attach = attachCheck
                    // The sample path is taken only when the checkbox exists, is enabled and is
                    // checked. Otherwise the diagnostics go alone through submitWithProgress,
                    // without clearing any saved crash.
                    if (sourceFile != null && attach != null && attach.isEnabled && attach.isChecked) {
                        submitDocumentWithSampleProgress(activity, report, diagnostics, fullNote, sourceFile, finishOnce)
                    } else {
                        submitWithProgress(activity, null, diagnostics, fullNote, finishOnce, false)
                    }
                }
                .setNegativeButton(localized("Cancelar", "Cancel")) { _, _ ->
                    finishOnce.run()
                }
                .create()
            // Cancelling with back or an outside tap reaches finishOnce too, unless a send has
            // already started.
            dialog.setOnCancelListener {
                if (!submitted.get()) finishOnce.run()
            }
            dialog.setOnDismissListener {
                if (!submitted.get()) finishOnce.run()
            }
            dialog.show()
            dialog
        } catch (t: Throwable) {
            Log.w(TAG, "Unable to show document failure dialog: ${t.message}")
            finishOnce.run()
            null
        }
    }

    private fun submitDocumentWithSampleProgress(
        activity: Activity,
        report: DocumentFailureReport,
        diagnostics: String,
        userNote: String,
        sourceFile: File,
        finishOnce: Runnable,
    ) {
        if (isActivityDead(activity)) {
            finishOnce.run()
            return
        }
        // The progress dialog is best effort: if it cannot be built, the send still goes ahead
        // without it.
        var progress: AlertDialog? = null
        try {
            val pad = dp(activity, 20)
            val holder = LinearLayout(activity)
            holder.orientation = LinearLayout.VERTICAL
            holder.gravity = Gravity.CENTER_HORIZONTAL
            holder.setPadding(pad, pad, pad, pad)
            val bar = ProgressBar(activity)
            bar.isIndeterminate = true
            holder.addView(bar)
            val label = TextView(activity)
            label.text = localized(
                "Enviando reporte y archivo de diagnóstico...",
                "Sending report and diagnostic file...",
            )
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            label.setPadding(0, dp(activity, 12), 0, 0)
            holder.addView(label)
            // Not cancelable, so it stays up until the result callback dismisses it.
            progress = AlertDialog.Builder(activity, resolveDialogTheme(activity))
                .setTitle(getReportButtonLabel())
                .setView(holder)
                .setCancelable(false)
                .create()
            progress.show()
        } catch (t: Throwable) {
            progress = null
        }

        val progressRef = progress
        val appCtx = activity.applicationContext ?: activity
        val uiHandler = Handler(Looper.getMainLooper())
        val bgThread = Thread({
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            } catch (t: Throwable) {
            }
            // Appends an 'AttachedSample: opt-in' line to the text that becomes the body's trace
            // section. Only the sample flow adds it.
            val diagWithSample = diagnostics.trimEnd() + "\n" + "AttachedSample: opt-in" + "\n"
            var payloadJson = ""
            try {
                payloadJson = buildPayloadJson(appCtx, null, diagWithSample, userNote).toString()
            } catch (t: Throwable) {
            }
            // The ticket POST is tried only with a built payload and a likely network connection.
            // Otherwise a failed result with code 0 and an offline message is created locally.
            val ticketResult = if (payloadJson.isNotEmpty() &&
                PendingBugSampleQueue.isNetworkLikelyAvailable(appCtx)
            ) {
                sendPayloadJsonBlocking(appCtx, payloadJson)
            } else {
                ReportResult(false, 0, "", localized("Sin conexión a Internet.", "No internet connection."))
            }
            // The file is handed to the queue whatever the ticket outcome. The payload JSON goes
            // along only when the ticket failed, and null is passed when it succeeded.
            val uploadResult = PendingBugSampleQueue.enqueueAndTryUploadBlocking(
                appCtx,
                sourceFile,
                report.formatBadge,
                ticketResult.ticketId,
                if (!ticketResult.success) payloadJson else null,
                getVersionName(appCtx),
                userNote,
            )
            // Back on the main thread, the progress dialog closes before either the result dialog
            // or the finish callback.
            uiHandler.post {
                dismissSafely(progressRef)
                if (isActivityDead(activity)) {
                    finishOnce.run()
                    return@post
                }
                showSampleSubmissionResultDialog(
                    activity = activity,
                    report = report,
                    diagnostics = diagnostics,
                    userNote = userNote,
                    sourceFile = sourceFile,
                    ticketResult = ticketResult,
                    uploadResult = uploadResult,
                    finishOnce = finishOnce,
                )
            }
        }, "velora-bug-sample-submit")
        bgThread.setDaemon(true)
        bgThread.start()
    }

    private fun showSampleSubmissionResultDialog(
        activity: Activity,
        report: DocumentFailureReport,
        diagnostics: String,
        userNote: String,
        sourceFile: File,
        ticketResult: ReportResult,
        uploadResult: PendingBugSampleQueue.UploadAttemptResult,
        finishOnce: Runnable,
    ) {
        try {
            val submitted = AtomicBoolean(false)
            val builder = AlertDialog.Builder(activity, resolveDialogTheme(activity))
            // The queue's ticket id is used when non-blank, then the direct POST's ticket id. When
            // neither exists, the sample id fills the suffix.
            val resolvedTicket = uploadResult.ticketId.ifBlank { ticketResult.ticketId }
            val ticketSuffix = when {
                resolvedTicket.isNotEmpty() -> " ($resolvedTicket)"
                uploadResult.sampleId.isNotEmpty() -> " (${uploadResult.sampleId})"
                else -> ""
            }
            // One dialog per queue outcome. Only ERROR with a failed ticket offers Retry, which
            // reruns the whole ticket-plus-file submission.
            when (uploadResult.outcome) {
                PendingBugSampleQueue.Outcome.UPLOADED -> {
                    builder
                        .setTitle(localized("Reporte y archivo enviados", "Report and file sent"))
                        .setMessage(
                            localized(
                                "Reporte y archivo enviados$ticketSuffix. Lo estudiaremos para corregir el fallo y eliminaremos el archivo del servidor al terminar.",
                                "Report and file sent$ticketSuffix. We will inspect it to fix the bug and delete the file from the server once finished.",
                            ),
                        )
                        .setPositiveButton(localized("Cerrar", "Close")) { _, _ -> finishOnce.run() }
                }

                PendingBugSampleQueue.Outcome.QUEUED_STORAGE_FULL -> {
                    val details = if (resolvedTicket.isNotEmpty()) "\n\nTicket: $resolvedTicket" else ""
                    builder
                        .setTitle(localized("Guardado en cola pendiente", "Saved to pending queue"))
                        .setMessage(
                            localized(
                                "El servidor de muestras (1 GB) está temporalmente lleno. Tu reporte y archivo quedaron guardados en tu dispositivo y se enviarán automáticamente cuando haya espacio libre.$details",
                                "The sample server (1 GB) is temporarily full. Your report and file were saved on your device and will be uploaded automatically when space becomes available.$details",
                            ),
                        )
                        .setPositiveButton(localized("Entendido", "Got it")) { _, _ -> finishOnce.run() }
                }

                PendingBugSampleQueue.Outcome.QUEUED_OFFLINE -> {
                    builder
                        .setTitle(localized("Pendiente de conexión", "Queued until online"))
                        .setMessage(
                            localized(
                                "Sin conexión en este momento. Tu reporte y archivo quedaron pendientes en tu dispositivo y se enviarán automáticamente cuando vuelvas a tener internet.",
                                "You are offline right now. Your report and file are queued on your device and will be uploaded automatically when your internet connection returns.",
                            ),
                        )
                        .setPositiveButton(localized("Entendido", "Got it")) { _, _ -> finishOnce.run() }
                }

                PendingBugSampleQueue.Outcome.FILE_TOO_LARGE -> {
                    // The wording depends on whether the ticket itself got through even though the
                    // file did not.
                    val body = if (ticketResult.success) {
                        localized(
                            "Tu diagnóstico técnico fue enviado$ticketSuffix, pero el archivo supera el límite de 25 MB y no se pudo adjuntar.",
                            "Your technical report was sent$ticketSuffix, but the file exceeds the 25 MB limit and could not be attached.",
                        )
                    } else {
                        localized(
                            "El archivo supera el límite de 25 MB y no pudo adjuntarse. ${uploadResult.message}",
                            "The file exceeds the 25 MB limit and could not be attached. ${uploadResult.message}",
                        )
                    }
                    builder
                        .setTitle(
                            if (ticketResult.success) localized("Reporte enviado (archivo omitido)", "Report sent (file skipped)")
                            else localized("Archivo demasiado grande", "File too large"),
                        )
                        .setMessage(body)
                        .setPositiveButton(localized("Cerrar", "Close")) { _, _ -> finishOnce.run() }
                }

                PendingBugSampleQueue.Outcome.LOCAL_QUEUE_FULL -> {
                    val body = if (ticketResult.success) {
                        localized(
                            "Tu diagnóstico técnico fue enviado$ticketSuffix, pero la cola local de archivos pendientes alcanzó su límite (100 MB / 8 archivos). Puedes administrarla en Ajustes.",
                            "Your technical report was sent$ticketSuffix, but the local pending queue reached its limit (100 MB / 8 files). You can manage it in Settings.",
                        )
                    } else {
                        localized(
                            "La cola local de envíos pendientes está llena (100 MB / 8 archivos). Libera espacio en Ajustes o inténtalo con conexión a Internet.",
                            "The local pending upload queue is full (100 MB / 8 files). Clear pending uploads in Settings or try again when online.",
                        )
                    }
                    builder
                        .setTitle(
                            if (ticketResult.success) localized("Reporte enviado (cola local llena)", "Report sent (local queue full)")
                            else localized("Cola local llena", "Local queue full"),
                        )
                        .setMessage(body)
                        .setPositiveButton(localized("Cerrar", "Close")) { _, _ -> finishOnce.run() }
                }

                PendingBugSampleQueue.Outcome.ERROR -> {
                    // The queue's message is preferred over the ticket error, and whichever is
                    // used is shown after a blank line.
                    val detail = uploadResult.message.ifBlank { ticketResult.errorMessage }.let {
                        if (it.isNotEmpty()) "\n\n$it" else ""
                    }
                    if (ticketResult.success) {
                        builder
                            .setTitle(localized("Reporte enviado (archivo omitido)", "Report sent (file skipped)"))
                            .setMessage(
                                localized(
                                    "Tu diagnóstico técnico fue recibido en Velora$ticketSuffix, pero no se pudo adjuntar la copia del archivo.$detail",
                                    "Your technical report was received by Velora$ticketSuffix, but the file copy could not be attached.$detail",
                                ),
                            )
                            .setPositiveButton(localized("Cerrar", "Close")) { _, _ -> finishOnce.run() }
                    } else {
                        builder
                            .setTitle(localized("No se pudo enviar el reporte", "Could not send report"))
                            .setMessage(
                                localized(
                                    "Comprueba tu conexión a Internet o inténtalo más tarde.$detail",
                                    "Check your internet connection or try again later.$detail",
                                ),
                            )
                        // submitted is set before the rerun, so the dismiss that follows the click
                        // does not call finishOnce; the rerun's own result dialog does that later.
                        builder.setPositiveButton(localized("Reintentar", "Retry")) { _, _ ->
                            if (submitted.compareAndSet(false, true)) {
                                submitDocumentWithSampleProgress(activity, report, diagnostics, userNote, sourceFile, finishOnce)
                            }
                        }
                        builder.setNegativeButton(localized("Cerrar", "Close")) { _, _ -> finishOnce.run() }
                    }
                }
            }
            val dialog = builder.create()
            dialog.setOnDismissListener {
                if (!submitted.get()) finishOnce.run()
            }
            dialog.show()
        } catch (t: Throwable) {
            Log.w(TAG, "Unable to show sample submission result dialog: ${t.message}")
            finishOnce.run()
        }
    }

    /**
     * Shows the opt-in dialog. On send, runs the POST on a background thread.
     * [onFinished] fires once after success, failure, or dismissal.
     */
    @JvmStatic
    fun showReportDialog(activity: Activity?, throwable: Throwable?, fallbackState: String?, onFinished: Runnable?): Dialog? {
        val finishedOnce = AtomicBoolean(false)
        val finishOnce = Runnable {
            if (finishedOnce.compareAndSet(false, true) && onFinished != null) {
                try {
                    onFinished.run()
                } catch (t: Throwable) {
                }
            }
        }

        if (isActivityDead(activity)) {
            finishOnce.run()
            return null
        }

        val act = activity ?: run {
            finishOnce.run()
            return null
        }
        return try {
            val versionName = getVersionName(act)
            val versionCode = getVersionCode(act)
            val sdkInt = Build.VERSION.SDK_INT
            val exClass = extractSanitizedExceptionClass(throwable)
            // Built only for the preview. submitWithProgress rebuilds the trace from throwable and
            // fallbackState when it creates the payload.
            val stackPreview = buildSanitizedStackTrace(throwable, fallbackState)

            val pad = dp(act, 20)
            val gap = dp(act, 12)
            val smallGap = dp(act, 8)

            val root = LinearLayout(act)
            root.orientation = LinearLayout.VERTICAL
            root.setPadding(pad, gap, pad, smallGap)
            val labelTop = TextView(act)
            labelTop.text = localized("Solo se enviará a velora.example: versión de CarbonOffice, nivel de API de Android, traza anonimizada (sin rutas ni archivos personales) y tu nota opcional.", "Only the following will be sent to velora.example: CarbonOffice version, Android API level, anonymized crash trace (no personal paths or files), and your optional note.")
            labelTop.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f)
            root.addView(labelTop)

            val metaTv = TextView(act)
            metaTv.text = buildString {
                append("CarbonOffice v")
                append(versionName)
                append(" (")
                append(versionCode)
                append(") · Android API ")
                append(sdkInt)
                append('\n')
                append(exClass)
            }
            metaTv.typeface = Typeface.MONOSPACE
            metaTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f)
            metaTv.setPadding(smallGap, smallGap, smallGap, smallGap)
            val metaLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            metaLp.topMargin = smallGap
            metaTv.layoutParams = metaLp
            root.addView(metaTv)

            val traceScroll = ScrollView(act)
            val traceLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dp(act, 110)
            )
            traceLp.topMargin = dp(act, 4)
            traceScroll.layoutParams = traceLp
            val traceTv = TextView(act)
            // The preview is cut to 1200 chars and 1200 bytes; the payload gets the full trace
            // within its own caps.
            traceTv.text = truncateToLimits(stackPreview, 1200, 1200)
            traceTv.typeface = Typeface.MONOSPACE
            traceTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f)
            traceTv.setPadding(smallGap, dp(act, 4), smallGap, dp(act, 4))
            traceScroll.addView(traceTv)
            root.addView(traceScroll)

            val noteInput = EditText(act)
            noteInput.hint = localized("Nota opcional (¿qué estabas haciendo?)", "Optional note (what were you doing?)")
            noteInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            noteInput.minLines = 2
            noteInput.maxLines = 4
            noteInput.gravity = Gravity.TOP or Gravity.START
            noteInput.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(MAX_NOTE_CHARS))
            val noteLp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            noteLp.topMargin = gap
            noteInput.layoutParams = noteLp
            root.addView(noteInput)

            val outerScroll = ScrollView(act)
            outerScroll.addView(root)

            val submitted = AtomicBoolean(false)
            val builder = AlertDialog.Builder(act, resolveDialogTheme(act))
                .setTitle(getReportButtonLabel())
                .setView(outerScroll)
                .setPositiveButton(localized("Enviar reporte", "Send report")) { _, _ ->
                    if (submitted.compareAndSet(false, true)) {
                        var note = ""
                        try {
                            val text = noteInput.getText()
                            if (text != null) {
                                note = text.toString()
                            }
                        } catch (t: Throwable) {
                        }
                        // false: this flow never deletes the saved crash file, even on success.
                        submitWithProgress(act, throwable, fallbackState, note, finishOnce, false)
                    }
                }
                .setNegativeButton(localized("Cancelar", "Cancel")) { _, _ ->
                    finishOnce.run()
                }

            val dialog = builder.create()
            dialog.setOnCancelListener {
                if (!submitted.get()) finishOnce.run()
            }
            dialog.setOnDismissListener {
                if (!submitted.get()) finishOnce.run()
            }
            dialog.show()
            dialog
        } catch (t: Throwable) {
            Log.w(TAG, "Unable to show bug report dialog: ${t.message}")
            finishOnce.run()
            null
        }
    }

    private fun submitWithProgress(activity: Activity, throwable: Throwable?, fallbackState: String?, userNote: String?, finishOnce: Runnable, clearSavedCrashOnSuccess: Boolean) {
        // With a dead Activity the flow ends at once, and nothing is sent.
        if (isActivityDead(activity)) {
            finishOnce.run()
            return
        }

        var progress: AlertDialog? = null
        try {
            val pad = dp(activity, 20)
            val holder = LinearLayout(activity)
            holder.orientation = LinearLayout.VERTICAL
            holder.gravity = Gravity.CENTER_HORIZONTAL
            holder.setPadding(pad, pad, pad, pad)
            val bar = ProgressBar(activity)
            bar.isIndeterminate = true
            holder.addView(bar)
            val label = TextView(activity)
            label.text = localized("Enviando reporte a velora.example...", "Sending report to velora.example...")
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            label.setPadding(0, dp(activity, 12), 0, 0)
            holder.addView(label)
            progress = AlertDialog.Builder(activity, resolveDialogTheme(activity))
                .setTitle(getReportButtonLabel())
                .setView(holder)
                .setCancelable(false)
                .create()
            progress.show()
        } catch (t: Throwable) {
            progress = null
        }

        val progressRef = progress
        // Only the application context goes to the background send, so the POST does not depend on
        // the Activity staying alive.
        val appCtx = activity.applicationContext ?: activity
        sendReportAsync(appCtx, throwable, fallbackState, userNote, object : ReportCallback {
            // Runs on the main thread through sendReportAsync's post, so touching dialogs here is
            // allowed.
            override fun onComplete(result: ReportResult?) {
                dismissSafely(progressRef)
                if (isActivityDead(activity)) {
                    finishOnce.run()
                    return
                }
                // The saved crash is deleted only after a successful send, and only when the
                // caller asked for it, as the manual dialog does.
                if (result != null && result.success && clearSavedCrashOnSuccess) {
                    clearSavedCrash(appCtx)
                }
                showResultDialog(activity, throwable, fallbackState, userNote, result, finishOnce, clearSavedCrashOnSuccess)
            }
        })
    }

    internal fun showResultDialog(activity: Activity, throwable: Throwable?, fallbackState: String?, userNote: String?, result: ReportResult?, finishOnce: Runnable, clearSavedCrashOnSuccess: Boolean) {
        try {
            val submitted = AtomicBoolean(false)
            val builder = AlertDialog.Builder(activity, resolveDialogTheme(activity))
            if (result != null && result.success) {
                // A ticket suffix is shown only when the server returned a non-empty public_id.
                val ticket = if (result.ticketId.length > 0) " (" + result.ticketId + ")" else ""
                builder.setTitle(localized("Reporte enviado", "Report sent"))
                val successMsg = localized(
                    "Gracias por ayudar a mejorar CarbonOffice. Tu reporte anónimo fue recibido en Velora$ticket.",
                    "Thank you for helping improve CarbonOffice. Your anonymous report was received by Velora$ticket."
                )
                builder.setMessage(successMsg)
                builder.setPositiveButton(localized("Cerrar", "Close")) { _, _ ->
                    finishOnce.run()
                }
            } else {
                val err = if (result != null && result.errorMessage.length > 0) "\n\n" + result.errorMessage else ""
                builder.setTitle(localized("No se pudo enviar el reporte", "Could not send report"))
                val errMsg = localized(
                    "Comprueba tu conexión a Internet o inténtalo más tarde.$err",
                    "Check your internet connection or try again later.$err"
                )
                builder.setMessage(errMsg)
                // Retry starts a new submission with the same inputs. submitted keeps the dismiss
                // listener from finishing in between.
                builder.setPositiveButton(localized("Reintentar", "Retry")) { _, _ ->
                    if (submitted.compareAndSet(false, true)) {
                        submitWithProgress(activity, throwable, fallbackState, userNote, finishOnce, clearSavedCrashOnSuccess)
                    }
                }
                builder.setNegativeButton(localized("Cerrar", "Close")) { _, _ ->
                    finishOnce.run()
                }
            }

            val dialog = builder.create()
            dialog.setOnDismissListener {
                if (!submitted.get()) finishOnce.run()
            }
            dialog.show()
        } catch (t: Throwable) {
            Log.w(TAG, "Unable to show result dialog: ${t.message}")
            finishOnce.run()
        }
    }

    @JvmStatic
    fun sendReportAsync(context: Context?, throwable: Throwable?, fallbackState: String?, userNote: String?, callback: ReportCallback?) {
        // Uses the application context when there is one. A null context falls back to the stored
        // one, and a context whose application context is null is used as it is.
        val appCtx = context?.applicationContext ?: (if (context == null) sAppContext else context)
        // Bound to the main looper whatever thread calls this, so the callback always runs on the
        // main thread.
        val uiHandler = Handler(Looper.getMainLooper())
        val bgThread = Thread({
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND)
            } catch (t: Throwable) {
            }
            // sendReportBlocking catches every Throwable and always returns a result, so the
            // callback always receives a non-null value.
            val result = sendReportBlocking(appCtx, throwable, fallbackState, userNote)
            if (callback != null) {
                uiHandler.post {
                    try {
                        callback.onComplete(result)
                    } catch (t: Throwable) {
                    }
                }
            }
        }, "velora-bug-report")
        bgThread.setDaemon(true)
        bgThread.start()
    }

    private fun sendReportBlocking(context: Context?, throwable: Throwable?, fallbackState: String?, userNote: String?): ReportResult {
        try {
            // Payload build errors become a failed result with code 0, naming only the exception's
            // simple class.
            val payload = buildPayloadJson(context, throwable, fallbackState, userNote)
            val json = payload.toString()
            return sendPayloadJsonBlocking(context, json)
        } catch (t: Throwable) {
            Log.w(TAG, "Bug report payload build failed: ${t.javaClass.simpleName}")
            return ReportResult(
                false,
                0,
                "",
                localized(
                    "Error al preparar reporte (${t.javaClass.simpleName}).",
                    "Report build error (${t.javaClass.simpleName}).",
                ),
            )
        }
    }

    private fun sendPayloadJsonBlocking(context: Context?, payloadJson: String): ReportResult {
        try {
            // The body bytes are encoded once and reused on every hop, and their exact length is
            // declared through fixed-length streaming.
            val bytes = payloadJson.toByteArray(StandardCharsets.UTF_8)
            val userAgent = "$APP_NAME-Android/" + getVersionName(context)
            var currentUrl = ENDPOINT_URL
            // Hop 0 is the original URL; up to MAX_REDIRECT_HOPS redirects follow it.
            for (hop in 0..MAX_REDIRECT_HOPS) {
                // A non-https URL or a foreign host throws IOException, which the outer catch
                // turns into a network-error result with code 0.
                val url = validateDrarivanEndpoint(currentUrl)
                val conn = url.openConnection() as HttpURLConnection
                // Redirects are followed by hand so that every hop's URL passes
                // validateDrarivanEndpoint before any data is sent there.
                conn.instanceFollowRedirects = false
                conn.connectTimeout = CONNECT_TIMEOUT_MS
                conn.readTimeout = READ_TIMEOUT_MS
                conn.useCaches = false
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("User-Agent", userAgent)
                conn.setRequestProperty("Cache-Control", "no-cache")
                conn.setFixedLengthStreamingMode(bytes.size)
                try {
                    conn.outputStream.use { out ->
                        out.write(bytes)
                        out.flush()
                    }
                    // Reading the status finishes the exchange. An I/O failure here jumps to the
                    // outer catch.
                    val code = conn.responseCode
                    // Only 307 and 308 are followed, because those codes keep the POST method and
                    // its body. Any other status, 3xx included, is handled below as a plain
                    // result.
                    if ((code == 307 || code == 308) && hop < MAX_REDIRECT_HOPS) {
                        val location = conn.getHeaderField("Location")
                        if (location != null && !location.isBlank()) {
                            // A relative Location is resolved against the current URL; for
                            // example, '/v2/tickets' stays on the same host. The target is
                            // validated at once, so a disallowed one aborts before any new
                            // connection.
                            val next = URL(url, location.trim())
                            validateDrarivanEndpoint(next.toString())
                            currentUrl = next.toString()
                            try {
                                conn.disconnect()
                            } catch (t2: Throwable) {
                            }
                            continue
                        }
                    }
                    
                    // Success reads the body stream and failure the error stream, which can be
                    // null; readStreamBounded then returns an empty string.
                    val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                    val responseText = readStreamBounded(stream, MAX_RESPONSE_CHARS)
                    val result: ReportResult
                    if (code in 200..299) {
                        var publicId = ""
                        try {
                            if (responseText.length > 0) {
                                // A 2xx reply without parseable JSON, or without public_id, still
                                // counts as success, just with an empty ticket id.
                                val responseJson = JSONObject(responseText)
                                publicId = responseJson.optString("public_id", "").trim()
                            }
                        } catch (t2: Throwable) {
                            publicId = ""
                        }
                        result = ReportResult(true, code, publicId, "")
                    } else {
                        val errMsg = extractServerError(responseText, code)
                        result = ReportResult(false, code, "", errMsg)
                    }
                    
                    try {
                        conn.disconnect()
                    } catch (t2: Throwable) {
                    }
                    return result
                } finally {
                    try {
                        conn.disconnect()
                    } catch (t2: Throwable) {
                    }
                }
            }
            return ReportResult(false, 0, "", localized("Demasiadas redirecciones.", "Too many redirects."))
        } catch (t: Throwable) {
            // Only the exception's simple class name is logged and shown, never its message.
            Log.w(TAG, "Bug report submission failed: ${t.javaClass.simpleName}")
            return ReportResult(
                false,
                0,
                "",
                localized(
                    "Error de red (${t.javaClass.simpleName}).",
                    "Network error (${t.javaClass.simpleName}).",
                ),
            )
        }
    }

    @Throws(IOException::class)
    private fun validateDrarivanEndpoint(rawUrl: String): URL {
        // A malformed URL throws MalformedURLException, itself an IOException, so every rejection
        // surfaces as IOException. The port is not part of url.host, so it does not affect the
        // check.
        val url = URL(rawUrl)
        val scheme = url.protocol
        val host = url.host
        val normalizedHost = if (host != null) host.lowercase() else ""
        val ok = "https".equals(scheme, ignoreCase = true) && ALLOWED_HOST == normalizedHost
        if (!ok) throw IOException("Disallowed bug report host: $normalizedHost")
        return url
    }

    private fun readStreamBounded(stream: InputStream?, maxChars: Int): String {
        if (stream == null) return ""
        try {
            // Reads 1024-char chunks and keeps at most maxChars. For example, 2500 available chars
            // with a 2000 cap give 1024, then 976 of the next chunk, then stop. A read error
            // returns an empty string, dropping what was already read.
            return BufferedReader(InputStreamReader(stream, StandardCharsets.UTF_8)).use { reader ->
                val sb = StringBuilder()
                val buf = CharArray(1024)
                var total = 0
                var read = 0
                while (total < maxChars && (reader.read(buf).also { read = it }) > 0) {
                    val keep = Math.min(read, maxChars - total)
                    sb.append(buf, 0, keep)
                    total += keep
                }
                return sb.toString()
            }
        } catch (t: Throwable) {
            return ""
        }
    }

    private fun extractServerError(body: String?, code: Int): String {
        try {
            // Prefers a non-blank 'message' field from a JSON error body, sanitized and capped at
            // 200 chars and 240 bytes. A body that is not JSON falls through to the fixed texts
            // below.
            if (body != null && !body.isBlank()) {
                val msg = JSONObject(body).optString("message", "")
                if (msg.trim().length > 0) {
                    return truncateToLimits(sanitizeText(msg.trim()), 200, 240)
                }
            }
        } catch (t: Throwable) {
        }
        // Rate limiting gets its own localized text. Every other status is shown as 'HTTP <code>'.
        if (code == 429) {
            return localized("Demasiados envíos recientes. Espera unos minutos.", "Too many recent submissions. Please wait a few minutes.")
        }
        return "HTTP $code"
    }

    internal fun isActivityDead(activity: Activity?): Boolean {
        // Null, finishing, destroyed, or any exception while asking all count as dead. The dialog
        // flows check this before building or showing views.
        if (activity == null) return true
        try {
            if (activity.isFinishing()) return true
            if (activity.isDestroyed()) return true
        } catch (t: Throwable) {
            return true
        }
        return false
    }

    internal fun dismissSafely(dialog: Dialog?) {
        try {
            // Closes the dialog only when it is showing, and swallows errors such as a window that
            // is already gone.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss()
            }
        } catch (t: Throwable) {
        }
    }

    private fun dp(context: Context, value: Int): Int {
        val v = value.toFloat()
        try {
            // Converts dp to pixels for the context's density. If the display metrics are
            // unavailable, it assumes a factor of 2, so 20 dp becomes 40 px.
            return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics()))
        } catch (t: Throwable) {
            return value * 2
        }
    }

    private fun isAbnormalExitReason(reason: Int): Boolean {
        // The exit reasons that trigger the post-crash prompt. User stops, self exits, signals and
        // initialization failures do not.
        return reason == ApplicationExitInfo.REASON_CRASH ||
               reason == ApplicationExitInfo.REASON_CRASH_NATIVE ||
               reason == ApplicationExitInfo.REASON_ANR ||
               reason == ApplicationExitInfo.REASON_LOW_MEMORY ||
               reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE
    }
}
