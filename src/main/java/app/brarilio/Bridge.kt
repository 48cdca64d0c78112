package app.brarilio

import android.content.Context
import android.webkit.JavascriptInterface

/** What the page's scripts reach as window.PawNative. */
class Bridge(private val context: Context) {
    /** The installed app's versionName. */
    @JavascriptInterface
    fun version(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
}
