package app.brarilio

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/** The launcher activity: one full-window WebView showing the bundled page. */
class MainActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val view = WebView(this)
        setContentView(view)
        Web.setUp(this, view, Bridge(this))
        view.loadUrl(Web.ORIGIN + "/")
        Updater.check(this)
    }
}
