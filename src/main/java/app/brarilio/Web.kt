package app.brarilio

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader

/**
 * Builds the WebView that hosts Brarilio's local HTML.
 *
 * The page is served from the app's bundled assets via WebViewAssetLoader, so the origin
 * is https://appassets.androidplatform.net.
 */
object Web {
    /** The trusted origin the app loads its own pages from. */
    const val ORIGIN = "https://appassets.androidplatform.net"

    @SuppressLint("SetJavaScriptEnabled")
    fun setUp(context: Context, view: WebView, bridge: Bridge) {
        val handler = WebViewAssetLoader.AssetsPathHandler(context)
        val loader = WebViewAssetLoader.Builder()
            // / → www/index.html, anything else → www/<path>
            .addPathHandler("/") { path ->
                handler.handle("www/" + if (path.isEmpty()) "index.html" else path)
            }
            .build()

        view.settings.apply {
            // Needed for the page's scripts and the PawNative bridge.
            javaScriptEnabled = true
            domStorageEnabled = true
            // Lets the page start audio or video without a tap.
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
        }

        view.webViewClient = object : WebViewClient() {
            // Returns null for URLs the loader does not serve, so the WebView fetches those
            // itself.
            override fun shouldInterceptRequest(v: WebView, request: WebResourceRequest): WebResourceResponse? =
                loader.shouldInterceptRequest(request.url)

            // Keep our pages in-app; hand outside links to the browser.
            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Only the host is compared. False lets the WebView navigate in place.
                if (url.host == Uri.parse(ORIGIN).host) return false
                // Swallows the failure when no app can open the link.
                runCatching {
                    context.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                // True stops the WebView from loading the outside URL itself.
                return true
            }
        }

        // Exposes the bridge to page scripts as window.PawNative.
        view.addJavascriptInterface(bridge, "PawNative")
    }
}
