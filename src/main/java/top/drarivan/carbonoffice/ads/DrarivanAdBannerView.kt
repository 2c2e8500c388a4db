/*
 * Shows a remote ad page inside a WebView at the bottom of a vertical strip, and hides the whole
 * strip unless the tab allows ads, a network or a loaded page exists, and the last main-frame load
 * has not failed. The host drives it through setTabAllowed and the onHostResume, onHostPause and
 * onHostDestroy calls. Loading goes through ensureLoadedIfOnline, which creates the WebView on
 * first use. The page reports back through the CarbonAdsBridge object, whose onAdReady resizes the
 * holder and marks the banner shown. Callbacks from the WebView and the page are posted to
 * mainHandler before they touch state, and syncVisibility alone computes visibility and notifies
 * the callback.
 */
package top.drarivan.carbonoffice.ads

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import top.drarivan.carbonoffice.theme.CarbonColors
import java.util.Locale

/**
 * visibleToUser is read only by isBannerShowing; it does not change whether the view itself is
 * shown.
 */
class DrarivanAdBannerView(
    context: Context,
    private val embedUrl: String = DEFAULT_BANNER_URL,
    private val onBannerVisibilityChanged: (Boolean) -> Unit = {},
    private val visibleToUser: Boolean = true,
) : LinearLayout(context) {

    // Shared queue for state updates coming from WebView callbacks and the JavaScript bridge,
    // which can run off the main thread.
    internal val mainHandler = Handler(Looper.getMainLooper())
    // Null until the first load while online, and set back to null in onHostDestroy.
    private var webView: WebView? = null
    private val webHolder: FrameLayout
    private val subtlePlaceholder: TextView

    // When false the banner stays GONE and no load starts.
    private var tabAllowed = true
    private var currentBannerHeightDp = 50
    // True once a load began with a network or the page reported ready; false when a load is
    // skipped for lack of network.
    private var hasNetworkOrLoaded = false
    // Set only by a failed main-frame request and cleared by a new load or onAdReady; while true
    // the banner is hidden.
    private var mainFrameFailed = false
    private var loadAttempted = false
    // Elapsed-realtime of the last load or reload, used by onHostResume for the 20 s retry and the
    // refresh cooldown.
    private var lastLoadElapsedMs = 0L
    // Updated by the WebView touch listener; 0 means never touched, which hasRecentUserTap treats
    // as no tap.
    private var lastTouchElapsedMs = 0L
    // Starts false, matching the initial GONE, so the first show fires the callback exactly once.
    private var lastReportedVisible = false
    private var destroyed = false

    init {
        orientation = VERTICAL
        setBackgroundColor(0xFF181D26.toInt())
        visibility = GONE

        // A 1 dp divider above the ad area.
        val topLine = View(context).apply { setBackgroundColor(0xFF212835.toInt()) }
        addView(topLine, LayoutParams(LayoutParams.MATCH_PARENT, CarbonColors.dp(context, 1f)))

        webHolder = FrameLayout(context).apply {
            setBackgroundColor(0xFF181D26.toInt())
        }
        // Label that sits behind the WebView until onAdReady hides it.
        subtlePlaceholder = TextView(context).apply {
            text = "PUBLICIDAD"
            textSize = 9.5f
            letterSpacing = 0.14f
            setTextColor(0xFF566074.toInt())
            gravity = Gravity.CENTER
        }
        webHolder.addView(
            subtlePlaceholder,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER,
            ),
        )
        // The holder height starts at 50 dp and is changed later only by onAdReady.
        addView(
            webHolder,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                CarbonColors.dp(context, currentBannerHeightDp.toFloat()),
            ),
        )
    }

    // Allowing triggers a load attempt when online; disallowing only hides the banner and leaves
    // any loaded page in place.
    fun setTabAllowed(allowed: Boolean) {
        tabAllowed = allowed
        if (allowed) {
            ensureLoadedIfOnline()
        } else {
            syncVisibility()
        }
    }

    fun onHostResume() {
        if (destroyed) return
        webView?.onResume()
        val now = SystemClock.elapsedRealtime()
        when {
            // First case: no load yet, or a main frame that failed at least 20 s ago, retries the
            // full load; e.g. failure with last load at 0 and resume at 25000 ms retries.
            tabAllowed && (!loadAttempted || (mainFrameFailed && now - lastLoadElapsedMs >= 20_000L)) -> {
                ensureLoadedIfOnline()
            }
            // Second case: a banner with a network or loaded page reloads after the cooldown, e.g.
            // last load at 0 and resume at 200000 ms reloads since 200000 ≥ 180000; anything else
            // only recomputes visibility.
            tabAllowed && hasNetworkOrLoaded && now - lastLoadElapsedMs >= REFRESH_COOLDOWN_MS && hasActiveNetwork() -> {
                // Stamped before the reload so a quick pause and resume does not reload again
                // within the cooldown.
                lastLoadElapsedMs = now
                runCatching { webView?.reload() }
            }
            else -> syncVisibility()
        }
    }

    // Only pauses the WebView; no flag or timer changes here.
    fun onHostPause() {
        if (destroyed) return
        runCatching { webView?.onPause() }
    }

    // The destroyed flag makes repeated calls, and every later host call, do nothing.
    fun onHostDestroy() {
        if (destroyed) return
        destroyed = true
        // Pending posts (error updates, onAdReady) are dropped so none run after teardown.
        mainHandler.removeCallbacksAndMessages(null)
        // The field is cleared first so other methods no longer reach this WebView while it is
        // torn down.
        val wv = webView
        webView = null
        if (wv != null) {
            runCatching {
                // The bridge and the custom clients are detached before destroy.
                wv.removeJavascriptInterface("CarbonAdsBridge")
                wv.stopLoading()
                wv.webChromeClient = null
                wv.webViewClient = WebViewClient()
                webHolder.removeView(wv)
                wv.destroy()
            }
        }
    }

    // Also requires visibleToUser, so a banner built with false reports not showing even while
    // VISIBLE.
    fun isBannerShowing(): Boolean = visibleToUser && visibility == VISIBLE

    // Without a network it hides and returns before creating the WebView, so loadAttempted stays
    // false and the next resume tries again.
    private fun ensureLoadedIfOnline() {
        if (destroyed || !tabAllowed) return
        if (!hasActiveNetwork()) {
            hasNetworkOrLoaded = false
            syncVisibility()
            return
        }
        // Shown optimistically before the page responds; a later main-frame error hides it again.
        mainFrameFailed = false
        hasNetworkOrLoaded = true
        syncVisibility()

        // Reuses the existing WebView; if creation throws, nothing loads and loadAttempted stays
        // false.
        val wv = webView ?: createHardenedWebView() ?: return
        loadAttempted = true
        lastLoadElapsedMs = SystemClock.elapsedRealtime()
        // The load runs on a later pass of the WebView's queue, so destroyed is checked again
        // because teardown may happen in between.
        wv.post {
            if (!destroyed) {
                runCatching { wv.loadUrl(embedUrl) }
            }
        }
    }

    // WebView endurecido: sin acceso a file/content, pero con JavaScript,
    // localStorage y cookies de terceros.
    // El control de la navegación está en handleNavigationUri, abajo.
    private fun createHardenedWebView(): WebView? = runCatching {
        // Any exception while building returns null through runCatching; the view is added to
        // webHolder and stored in webView only at the end of apply.
        WebView(context).apply {
            setBackgroundColor(0xFF181D26.toInt())
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            overScrollMode = WebView.OVER_SCROLL_NEVER

            // Returns false so the touch still reaches the page; only down and up events stamp the
            // tap time.
            setOnTouchListener { _, ev ->
                if (ev.action == MotionEvent.ACTION_DOWN || ev.action == MotionEvent.ACTION_UP) {
                    lastTouchElapsedMs = SystemClock.elapsedRealtime()
                }
                false
            }

            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                mediaPlaybackRequiresUserGesture = true
                allowFileAccess = false
                allowContentAccess = false
                setSupportZoom(false)
                builtInZoomControls = false
                displayZoomControls = false
                // Multiple windows on with automatic opening off, so window requests reach
                // onCreateWindow below.
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = false
                cacheMode = WebSettings.LOAD_DEFAULT
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                // Quita el marcador "wv" del user-agent de Android WebView.
                val ua = userAgentString ?: ""
                // For example "...; wv) AppleWebKit" becomes "...) AppleWebKit"; a null user agent
                // is treated as empty and left unchanged.
                if (ua.contains("; wv)")) {
                    userAgentString = ua.replace("; wv)", ")")
                }
            }

            // Acepta cookies, incluidas las de terceros, en este WebView.
            runCatching {
                val cm = CookieManager.getInstance()
                cm.setAcceptCookie(true)
                cm.setAcceptThirdPartyCookies(this@apply, true)
            }

            // The name must match the removeJavascriptInterface call in onHostDestroy.
            addJavascriptInterface(AdsJsBridge(), "CarbonAdsBridge")

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                    // A request without a URL is cancelled by returning true rather than loaded.
                    val uri = request?.url ?: return true
                    return handleNavigationUri(uri)
                }

                @Deprecated("Fallback for older WebView delegates")
                override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                    // Null or unparseable URLs are cancelled the same way.
                    val uri = url?.let { runCatching { Uri.parse(it) }.getOrNull() } ?: return true
                    return handleNavigationUri(uri)
                }

                override fun onReceivedError(
                    view: WebView,
                    request: WebResourceRequest?,
                    error: WebResourceError?,
                ) {
                    // Subresource failures are ignored; only a main-frame failure hides the
                    // banner, posted to the main handler.
                    if (request?.isForMainFrame == true) {
                        mainHandler.post {
                            mainFrameFailed = true
                            syncVisibility()
                        }
                    }
                }
            }

            // Popups (window.open / target=_blank): solo se permiten si vienen de un gesto
            // o de un toque reciente del usuario, y su URL se abre en el navegador del sistema.
            webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(
                    view: WebView,
                    isDialog: Boolean,
                    isUserGesture: Boolean,
                    resultMsg: Message?,
                ): Boolean {
                    // Returning false refuses the popup when there is no transport to hand it
                    // over.
                    val transport = resultMsg?.obj as? WebView.WebViewTransport
                        ?: return false
                    // Either signal is enough: a touch within USER_TAP_WINDOW_MS or the WebView's
                    // own gesture flag.
                    if (!hasRecentUserTap() && !isUserGesture) return false
                    // Capturamos la URL sin permitir que el popup navegue dentro del WebView.
                    val popup = WebView(this@apply.context)
                    popup.webViewClient = object : WebViewClient() {
                        // The popup's first navigation carries the target URL; it is passed to
                        // openExternalIfSafe and the popup destroyed without loading anything.
                        override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest?): Boolean {
                            r?.url?.let { openExternalIfSafe(it) }
                            runCatching { popup.destroy() }
                            return true
                        }

                        @Deprecated("Fallback")
                        override fun shouldOverrideUrlLoading(v: WebView, url: String?): Boolean {
                            url?.let { runCatching { Uri.parse(it) }.getOrNull()?.let(::openExternalIfSafe) }
                            runCatching { popup.destroy() }
                            return true
                        }
                    }
                    // Handing the popup over through the transport message routes the new window's
                    // first request to it.
                    transport.webView = popup
                    resultMsg?.sendToTarget()
                    // If the popup never navigates, it is destroyed after 5 s, on a handler of its
                    // own so that the host's teardown doesn't drop it. destroy may already have run
                    // from a navigation, so it is wrapped.
                    Handler(Looper.getMainLooper()).postDelayed({ runCatching { popup.destroy() } }, 5000L)
                    return true
                }
            }

            // Fills the holder above the placeholder added earlier.
            webHolder.addView(
                this,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    Gravity.CENTER,
                ),
            )
            webView = this
        }
    }.getOrNull()

    // Política de navegación del banner:
    //   - http/https al host y prefijo del embed permitidos → se carga dentro del banner.
    //   - Cualquier otro http/https → se cancela dentro del banner; si hubo un toque
    //     reciente, se abre afuera.
    //   - Otros esquemas → se cancelan sin abrir nada.
    private fun handleNavigationUri(uri: Uri): Boolean {
        // Scheme and host are compared lowercased, so an uppercase HTTPS scheme or host still
        // matches.
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        if (scheme != "http" && scheme != "https") {
            return true // esquemas no-web (market://, tel:, etc.): se ignoran
        }
        val host = uri.host?.lowercase(Locale.ROOT).orEmpty()
        val path = uri.path.orEmpty()
        // Host and path prefix must both match; e.g. the path of DEFAULT_BANNER_URL starts with
        // the prefix and loads, while the same host with another path is cancelled.
        val isIntendedEmbed = host == ALLOWED_EMBED_HOST && path.startsWith(ALLOWED_EMBED_PREFIX)
        if (isIntendedEmbed) return false // banner propio: se carga normal
        // Without a recent tap the navigation is dropped, so redirects started by the page alone
        // open nothing.
        if (hasRecentUserTap()) openExternalIfSafe(uri) // toque real → afuera
        // La navegación no se carga dentro del banner.
        return true
    }

    internal fun hasRecentUserTap(): Boolean {
        val t = lastTouchElapsedMs
        // Example: touch at 10000 ms, checked at 13000 gives 3000 ≤ 3500 and true; checked at
        // 14000 gives false.
        return t > 0L && SystemClock.elapsedRealtime() - t <= USER_TAP_WINDOW_MS
    }

    // Abre la URL fuera de la app (ACTION_VIEW con FLAG_ACTIVITY_NEW_TASK).
    // Solo http/https; otros esquemas se ignoran.
    internal fun openExternalIfSafe(uri: Uri) {
        val scheme = uri.scheme?.lowercase(Locale.ROOT).orEmpty()
        if (scheme != "http" && scheme != "https") return
        // startActivity failures, such as no activity to handle the URL, are swallowed.
        runCatching {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                // NEW_TASK is needed because the view's context may not be an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    // False when the service, active network or capabilities are missing or a call throws; only
    // the internet capability is checked.
    private fun hasActiveNetwork(): Boolean = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return@runCatching false
        val active = cm.activeNetwork ?: return@runCatching false
        val caps = cm.getNetworkCapabilities(active) ?: return@runCatching false
        caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }.getOrDefault(false)

    private fun syncVisibility() {
        // Every flag must agree; e.g. a loaded page with a failed main frame stays GONE.
        val shouldShow = !destroyed && tabAllowed && hasNetworkOrLoaded && !mainFrameFailed
        visibility = if (shouldShow) VISIBLE else GONE
        // The callback fires only on transitions, so repeated calls with the same result stay
        // silent.
        if (shouldShow != lastReportedVisible) {
            lastReportedVisible = shouldShow
            onBannerVisibilityChanged(shouldShow)
        }
    }

    private inner class AdsJsBridge {
        @JavascriptInterface
        fun onAdReady(heightDp: Int) {
            mainHandler.post {
                if (destroyed) return@post
                subtlePlaceholder.visibility = GONE
                // Example: 30 becomes 50, 300 becomes 260, 90 stays 90.
                val clamped = heightDp.coerceIn(50, 260)
                if (clamped != currentBannerHeightDp) {
                    currentBannerHeightDp = clamped
                    // The cast holds because webHolder was added with LinearLayout LayoutParams in
                    // init.
                    webHolder.layoutParams = (webHolder.layoutParams as LayoutParams).apply {
                        height = CarbonColors.dp(context, currentBannerHeightDp.toFloat())
                    }
                    webHolder.requestLayout()
                }
                // A ready report overrides an earlier main-frame error and counts as loaded even
                // if no network check passed.
                mainFrameFailed = false
                hasNetworkOrLoaded = true
                syncVisibility()
            }
        }
    }

    companion object {
        private const val ALLOWED_EMBED_HOST = "adserver.example"
        private const val ALLOWED_EMBED_PREFIX = "/ads-embed/"
        /**
         * 180000 ms between refresh reloads on resume.
         */
        private const val REFRESH_COOLDOWN_MS = 3 * 60 * 1000L
        // Tiempo que una interacción de usuario sobre el banner autoriza aperturas externas /
        // popups (el toque debe ocurrir justo antes del salto/creación de ventana).
        private const val USER_TAP_WINDOW_MS = 3500L

        /**
         * Both URLs sit under the allowed host and prefix, so handleNavigationUri lets them load
         * in place.
         */
        const val DEFAULT_BANNER_URL = "https://adserver.example/ads-embed/banner-320x50/?app=carbonoffice&bg=181D26"
        const val NATIVE_EMBED_URL = "https://adserver.example/ads-embed/native/?app=carbonoffice&bg=181D26"
    }
}
