/*
 * Drives MainActivity under Robolectric and checks the WebView it builds. Each test instance
 * launches a fresh activity in its field initialisers, then takes the WebView and the client that
 * the activity's setup installed. Tests call that client's shouldInterceptRequest and
 * shouldOverrideUrlLoading directly with hand-built requests, and read the results from the
 * shadows.
 */
package app.brarilio

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 4: the launch, the bundled page, links and the PawNative bridge. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * setup() runs create, start and resume, so onCreate has installed the WebView, client and
     * bridge before the next two fields read them; their order depends on this.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * setContentView leaves the WebView as the content frame's only child, hence index 0.
     */
    private val view = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private val client = shadowOf(view).webViewClient

    /**
     * A main-frame GET with a gesture, where only the URL varies between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Gives null when the client declines the request, since the safe calls turn a missing
     * response or stream into null; otherwise it reads the whole body as text.
     */
    private fun served(url: String) =
        client.shouldInterceptRequest(view, request(url))?.data?.bufferedReader()?.readText()

    @Test
    fun launchLoadsTheBundledPage() {
        assertEquals("https://appassets.androidplatform.net/", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun servesTheAssetsOnTheAppHostOnly() {
        val index = served(Web.ORIGIN + "/")!!
        assertTrue(index.contains("<h1>爪一下</h1>"))
        assertEquals(index, served(Web.ORIGIN + "/index.html"))
        assertNull(served("https://example.com/"))
    }

    @Test
    fun keepsOwnLinksAndHandsOthersToTheBrowser() {
        // False lets the WebView load the page itself.
        assertFalse(client.shouldOverrideUrlLoading(view, request(Web.ORIGIN + "/index.html")))
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/a")))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://example.com/a", started.dataString)
        // The flag is needed because the intent may be started from outside an activity context.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // With no app to open it, the link is still swallowed.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // checkActivities(true) makes the start fail when nothing can handle the link, yet the
        // client still reports it as handled.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/b")))
    }

    @Test
    fun bridgeGivesTheInstalledVersion() {
        assertEquals("1.0", (shadowOf(view).getJavascriptInterface("PawNative") as Bridge).version())
    }
}
