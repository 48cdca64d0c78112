/*
 * Fetches a JSON manifest on a daemon thread and, if its versionCode is above the installed one,
 * shows an update dialog on the UI thread. Accepting it queues a DownloadManager download of the
 * manifest's url and registers a completion receiver. The receiver ignores other downloads,
 * unregisters itself, checks that the APK matches this app's package and signers, and only then
 * opens the system installer. Network errors, a missing url or a failed check end the flow
 * silently.
 */
package app.brarilio

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import java.io.File
import java.net.URL
import org.json.JSONObject

/**
 * Checks the update manifest; if a newer APK is published it asks and, on "yes",
 * downloads it in the background and hands it to the system installer.
 */
object Updater {
    private const val MANIFEST = "https://updates.example/android.json"

    /**
     * Returns at once, with the network work on its own thread; the daemon flag keeps this thread
     * from holding the process alive.
     */
    fun check(activity: Activity) {
        Thread {
            val info = runCatching {
                URL(MANIFEST).openConnection().apply {
                    // Allows 8000 ms each to connect and to read; a timeout throws inside
                    // runCatching, so the check just ends.
                    connectTimeout = 8000
                    readTimeout = 8000
                }.inputStream.bufferedReader().use { JSONObject(it.readText()) }
            }.getOrNull() ?: return@Thread                    // offline / no manifest → silent no-op
            // optLong gives 0 if versionCode is missing, which ends the check. For example,
            // manifest 42 against installed 41 goes on to the prompt, but 41 stops here.
            if (info.optLong("versionCode") <= installedVersion(activity)) return@Thread

            activity.runOnUiThread {
                // The activity may have closed during the fetch, and a dialog cannot be shown on
                // it.
                if (activity.isFinishing) return@runOnUiThread
                AlertDialog.Builder(activity)
                    .setTitle("爪一下有新版")                  // 爪一下 = paw pause
                    .setMessage("新版本 ${info.optString("versionName")} 已經可以安裝，要現在更新嗎？")
                    .setPositiveButton("更新") { _, _ -> info.optString("url").ifEmpty { null }?.let { download(activity, it) } }
                    .setNegativeButton("之後再說", null)
                    .show()
            }
        }.apply { isDaemon = true }.start()
    }

    private fun installedVersion(c: Context): Long {
        val p = c.packageManager.getPackageInfo(c.packageName, 0)
        // Below API 28 only the int versionCode exists, so it is widened to Long.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else p.versionCode.toLong()
    }

    /**
     * Requires the archive to parse and name this app's package. On API 28+ each of its signers
     * must belong to the installed app; on older versions the two signature sets must be equal.
     */
    private fun signedLikeInstalled(c: Context, apk: File): Boolean {
        val pm = c.packageManager
        @Suppress("DEPRECATION")
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(apk.path, flags) ?: return false
        if (archive.packageName != c.packageName) return false
        @Suppress("DEPRECATION")
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) archive.signingInfo?.apkContentsSigners else archive.signatures
        if (signers.isNullOrEmpty()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return signers.all { pm.hasSigningCertificate(c.packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509) }
        }
        @Suppress("DEPRECATION")
        val installed = pm.getPackageInfo(c.packageName, PackageManager.GET_SIGNATURES).signatures ?: return false
        // Set comparison ignores order and duplicates.
        return signers.toSet() == installed.toSet()
    }

    private fun download(activity: Activity, url: String) {
        val app = activity.applicationContext
        val dm = app.getSystemService(DownloadManager::class.java)
        // Removes a leftover APK before the new download. This is null without external storage,
        // and then the receiver stops before installing.
        val file = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?.resolve("Brarilio.apk")?.apply { delete() }
        val id = dm.enqueue(
            DownloadManager.Request(Uri.parse(url))
                .setTitle("爪一下更新")                        // 爪一下 = paw pause
                .setMimeType("application/vnd.android.package-archive")
                .setDestinationInExternalFilesDir(app, Environment.DIRECTORY_DOWNLOADS, "Brarilio.apk")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
        )
        val done = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // Download-complete broadcasts arrive for every download, so only this id is
                // handled.
                if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != id) return
                app.unregisterReceiver(this)
                // This is null when the download failed.
                val uri = dm.getUriForDownloadedFile(id) ?: return
                val apk = file ?: return
                if (!signedLikeInstalled(app, apk)) return
                // NEW_TASK is needed to start from the application context, and the read grant
                // lets the installer open the content URI.
                app.startActivity(
                    Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                )
            }
        }
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // API 33+ requires an explicit export flag for receivers registered at runtime.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(done, filter, Context.RECEIVER_EXPORTED)
        } else {
            app.registerReceiver(done, filter)
        }
    }
}
