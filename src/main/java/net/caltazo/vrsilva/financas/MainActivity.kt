/*
 * Hosts the finance web app in a full-screen WebView, loading the remote site when a network with
 * internet capability is present and a bundled local copy otherwise or after a main-frame load
 * error. Page script gets a native bridge object, and links leaving the app's host, plus APK
 * download paths, are handed to other apps. A companion-held weak reference to the current
 * activity lets code outside the activity tell the page that a notification arrived, while
 * onResume tells the page the app came back to the foreground.
 */
package net.caltazo.vrsilva.financas

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Bundle
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

class MainActivity : AppCompatActivity() {

    internal lateinit var webView: WebView
    /**
     * Ensures the bundled page replaces a failed main-frame load at most once; it is also set when
     * starting offline, so errors while the local page is showing never trigger another reload.
     */
    private var mainFrameFallbackLoaded: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered before anything can call notifyNotificationReceived, which reaches the page
        // only through this reference.
        activeInstance = WeakReference(this)
        webView = WebView(this)
        setContentView(webView)

        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.allowFileAccess = true
        settings.allowFileAccessFromFileURLs = true
        settings.allowUniversalAccessFromFileURLs = true
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true

        val bridge = FinancasNativeBridge(this, webView)
        // Page script sees the bridge as window.FinancasNative; it is created with this activity
        // and WebView, so it should not outlive them.
        webView.addJavascriptInterface(bridge, "FinancasNative")
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            // Returning false keeps the load inside the WebView: file URLs always do, and so do
            // app-host URLs unless their path starts with /api/apk/download. For example, a path
            // of /api/apk/download/latest on the app host, or any other host, opens externally
            // instead.
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                val uri = request?.url ?: return false
                val scheme = uri.scheme.orEmpty()
                if (scheme == "file") return false

                val host = uri.host.orEmpty()
                if (host.equals(APP_HOST, ignoreCase = true)) {
                    val path = uri.path.orEmpty()
                    if (!path.startsWith("/api/apk/download")) {
                        return false
                    }
                }

                openExternalUri(uri)
                return true
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                super.onReceivedError(view, request, error)
                // Only main-frame failures switch to the local copy; failing images or scripts
                // leave the current page alone.
                if (request?.isForMainFrame == true && !mainFrameFallbackLoaded) {
                    mainFrameFallbackLoaded = true
                    view?.loadUrl(LOCAL_ENTRY_URL)
                }
            }
        }
        // Downloads are not handled in-app; the URL is passed to whatever app handles it, and
        // blank URLs are ignored.
        webView.setDownloadListener { url, _, _, _, _ ->
            if (!url.isNullOrBlank()) {
                openExternalUri(Uri.parse(url))
            }
        }

        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                // Back walks WebView history first and closes the activity only when there is
                // nothing left to go back to.
                override fun handleOnBackPressed() {
                    if (webView.canGoBack()) {
                        webView.goBack()
                    } else {
                        finish()
                    }
                }
            }
        )

        // On recreation the saved WebView state is reused instead of reloading; offline first
        // launches prefer cached responses for the local page.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else {
            if (isNetworkConnected()) {
                webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                webView.loadUrl(REMOTE_ENTRY_URL)
            } else {
                mainFrameFallbackLoaded = true
                webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                webView.loadUrl(LOCAL_ENTRY_URL)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-registered here because another instance may have taken the reference; the page hook
        // runs only if the page defined it.
        activeInstance = WeakReference(this)
        if (::webView.isInitialized) {
            webView.evaluateJavascript("window.onNativeAppResume && window.onNativeAppResume()", null)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (::webView.isInitialized) {
            webView.saveState(outState)
        }
    }

    override fun onDestroy() {
        // Clears the reference only if it still points here, so a newer instance that already
        // registered is not unlinked.
        if (activeInstance?.get() === this) {
            activeInstance = null
        }
        if (::webView.isInitialized) {
            webView.destroy()
        }
        super.onDestroy()
    }

    /**
     * Failures such as no app handling the URI are swallowed, leaving the WebView on its current
     * page.
     */
    private fun openExternalUri(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (_: Exception) {
            // no-op
        }
    }

    /**
     * Reports true only when the active network advertises internet capability; no service, no
     * active network or no capabilities all count as offline.
     */
    private fun isNetworkConnected(): Boolean {
        val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false

        val activeNetwork = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    companion object {
        private const val APP_HOST = "finance-app.example"
        private const val LOCAL_ENTRY_URL = "file:///android_asset/public/index.html"
        private const val REMOTE_ENTRY_URL = "https://finance-app.example/"
        /**
         * Volatile because notifyNotificationReceived may read it from threads other than the UI
         * thread.
         */
        @Volatile
        private var activeInstance: WeakReference<MainActivity>? = null

        /**
         * Callable from any thread: the script call is posted to the UI thread and skipped if the
         * activity is finishing or destroyed by then.
         */
        fun notifyNotificationReceived() {
            val instance = activeInstance?.get() ?: return
            instance.runOnUiThread {
                if (!instance.isFinishing && !instance.isDestroyed) {
                    instance.webView.evaluateJavascript(
                        "window.onNativeNotificationReceived && window.onNativeNotificationReceived()",
                        null
                    )
                }
            }
        }
    }
}
