/*
 * Runs the update flow end to end on Robolectric. A loopback HTTP server answers every https
 * request with a chosen manifest, and each launch of MainActivity sets off a check against it. The
 * test waits for that request and for any thread still running Updater code, then drains the main
 * looper and reads the latest dialog. Downloads go through the shadowed DownloadManager. A
 * finished download is faked by broadcasting ACTION_DOWNLOAD_COMPLETE with an id, and an install
 * shows up as the next activity started.
 */
package app.brarilio

import android.app.AlertDialog
import android.app.ApplicationPackageManager
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Environment
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowApplicationPackageManager

/** Jobs 5 and 6: the update offer, the download and the hand-over to the installer. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UpdaterTest.SigningCheck::class])
class UpdaterTest {
    /** The device's part of the signing check, which Robolectric leaves unsupported: the installed package's signers. */
    @Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
    class SigningCheck : ShadowApplicationPackageManager() {
        /**
         * True when any APK-contents signer of the installed package has bytes equal to
         * certificate; type is ignored. The !! throws unless signingInfo was set first, which
         * download() does.
         */
        @Implementation
        protected fun hasSigningCertificate(packageName: String, certificate: ByteArray, type: Int) =
            getInternalMutablePackageInfo(packageName).signingInfo!!.apkContentsSigners
                .any { it.toByteArray().contentEquals(certificate) }
    }

    /**
     * The server, the latch and the URL rerouting live at class level, so they are set up once per
     * JVM and shared by every test.
     */
    companion object {
        /** The update server's stand-in: serves [body] on 127.0.0.1; every https URL is routed to it. */
        @Volatile private var body = ""
        /**
         * Reset by each launch; the server thread counts it down on every request, which is why it
         * is volatile.
         */
        @Volatile private var asked = CountDownLatch(1)
        /**
         * Port 0 lets the system pick a free port, which the rerouting below reads back from
         * server.address.
         */
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                asked.countDown()
                val bytes = body.toByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }

        /**
         * The stream handler factory can be set only once per JVM, so it lives in the companion.
         * Returning null for other protocols keeps their default handlers, and https URLs keep
         * their path and query but go over http to the loopback port.
         */
        init {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL) =
                        URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
                }
            }
        }

        /**
         * versionCode 2 is one above the code 1 that offersNothingForTheSameOrNoVersion expects to
         * yield no dialog.
         */
        const val NEWER = """{"versionCode": 2, "versionName": "2.0", "url": "https://updates.example/b-2.0.apk"}"""
    }

    private val app = RuntimeEnvironment.getApplication()
    private val dm = app.getSystemService(DownloadManager::class.java)
    /**
     * The path the update request must name as its destination.
     */
    private val apk = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!.resolve("Brarilio.apk")

    /** Launches the app with [json] as the update manifest; the dialog shown once its check is done. */
    private fun launch(json: String): AlertDialog? {
        body = json
        asked = CountDownLatch(1)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Fails the test if no request reaches the server within ten seconds.
        assertTrue(asked.await(10, TimeUnit.SECONDS))
        // Joins every thread whose stack has an Updater frame, waiting up to ten seconds each, so
        // its result is posted before the looper is drained.
        Thread.getAllStackTraces().filterValues { trace -> trace.any { it.className == Updater::class.java.name } }
            .keys.forEach { it.join(10_000) }
        idle()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The same signer string always gives Signature objects with equal bytes, which is what the
     * signing check compares.
     */
    private fun signedBy(signer: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(signer))) }

    /** Launches with a newer version on offer in [json] and taps 更新. */
    private fun accept(json: String = NEWER) {
        launch(json)!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    /** Accepts the offer; the download succeeds with an APK of this app signed by [signer]. */
    private fun download(signer: String) {
        // The installed app is signed by "0a0b", and the downloaded file's archive info carries
        // the given signer, so passing "0a0b" makes the two match.
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("0a0b")
        accept()
        // Only the first request, id 0, is marked successful.
        shadowOf(shadowOf(dm).getRequest(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL)
        apk.writeText("apk")
        pm.setPackageArchiveInfo(apk.path, PackageInfo().apply { packageName = app.packageName; signingInfo = signedBy(signer) })
    }

    /**
     * Returns the activity started in response to the broadcast for id, or null if none was.
     */
    private fun complete(id: Long): Intent? {
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test
    fun offersANewerVersionAndLaterOnlyCloses() {
        val dialog = launch(NEWER)!!
        assertEquals("爪一下有新版", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("2.0"))
        // The negative button only closes the dialog, so no download is queued.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(0, shadowOf(dm).requestCount)
    }

    @Test
    fun offersNothingForTheSameOrNoVersion() {
        // Version code 1 matches the installed app, and the second manifest has no code at all;
        // neither gives an offer.
        assertNull(launch("""{"versionCode": 1, "versionName": "1.0", "url": "https://updates.example/b.apk"}"""))
        assertNull(launch("""{"versionName": "2.0", "url": "https://updates.example/b.apk"}"""))
    }

    @Test
    fun updateDownloadsTheApk() {
        accept()
        val request = shadowOf(shadowOf(dm).getRequest(0))
        assertEquals(Uri.parse("https://updates.example/b-2.0.apk"), request.uri)
        assertEquals("爪一下更新", request.title)
        assertEquals("application/vnd.android.package-archive", request.mimeType)
        assertEquals(Uri.fromFile(apk), request.destination)
    }

    @Test
    fun updateWithoutAUrlDownloadsNothing() {
        accept("""{"versionCode": 2, "versionName": "2.0"}""")
        assertEquals(0, shadowOf(dm).requestCount)
    }

    @Test
    fun installsItsOwnDownloadSignedLikeTheApp() {
        download("0a0b")
        // Id 1 was never queued, so nothing is installed for it.
        assertNull(complete(1))
        val install = complete(0)!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(dm.getUriForDownloadedFile(0), install.data)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun installsNothingSignedByOthers() {
        // The archive's signer "0c0d" differs from the installed "0a0b", so the install intent is
        // never started.
        download("0c0d")
        assertNull(complete(0))
    }
}
