/*
 * Tests adding a personal key from a QR code in three ways: by the camera preview, by a picked
 * picture, and by text passed straight to the view model. In each case the key's mobile id is
 * checked against what the stub KeyIssueServer issued. The tests run with the PlayServices shadow
 * and native graphics, so real bitmaps are encoded and decoded. device() grants camera and storage
 * access, installs a Play services package at the required version and adds one camera, and
 * release() undoes all of this. Connectivity changes are pushed by hand through network(), and
 * await() polls the looper against wall time for results that are not ready after a single idle.
 */
package org.dorbezo.acid.main_screen.view

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.barcode.QrValidationState
import app.barcode.QrValidationState.*
import app.key.KeyStore
import com.google.android.gms.common.GoogleApiAvailability
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import org.dorbezo.acid.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.lansaria.Api
import org.lansaria.access.key.PersonalKey
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import stubs.KeyIssueServer
import stubs.PlayServices

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayServices::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QrKeyTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Created per test only where a test needs one. qrChecksAndResults scans once before any
     * server exists.
     */
    private var server: KeyIssueServer? = null
    /**
     * Built when the test class is constructed and set up by start(). release() always winds it
     * down.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    @Before
    fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE)
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.google.android.gms"
            longVersionCode = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE.toLong()
        })
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
    }

    @After
    fun release() {
        controller.pause().stop().destroy()
        server?.close()
        ShadowCamera.clearCameraInfo()
    }

    /** The system tells the registered callbacks that the network came or went. */
    private fun network(up: Boolean, net: Network = app.getSystemService(ConnectivityManager::class.java).activeNetwork!!) {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        // Calls the callbacks the app registered with the connectivity shadow directly, as the
        // system would.
        shadowOf(manager).networkCallbacks.forEach { if (up) it.onAvailable(net) else it.onLost(net) }
    }

    /**
     * Reports the network as up right after setup, so the app begins with a connection.
     */
    private fun start(): MainActivity = controller.setup().get().also { network(up = true) }

    private fun await(done: () -> Boolean) {
        // Gives up to ten seconds of real time, idling the main looper every 10 ms. The final
        // assertTrue fails if the condition is still false.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    /** A width x height image: black where the QR code of text has a module. */
    private fun qr(text: String?, width: Int, height: Int): (Int, Int) -> Boolean =
        text?.let { QRCodeWriter().encode(it, BarcodeFormat.QR_CODE, width, height) }
            ?.let { m -> { x, y -> m[x, y] } } ?: { _, _ -> false }

    private fun status(activity: Activity) = activity.findViewById<TextView>(R.id.main_status_text).text.toString()

    private fun qrResult(activity: Activity, state: QrValidationState) =
        activity.resources.getStringArray(R.array.main_qr_results)[state.ordinal]

    @Test
    fun cameraScanOfAMobileQrAddsTheKey() {
        server = KeyIssueServer(listOf(QR))
        val activity = start()
        // With no key stored, tapping the button opens the options dialog. Its QR text entry then
        // opens the camera view.
        activity.findViewById<View>(R.id.main_prox_view).performClick()
        ShadowLooper.idleMainLooper()
        (activity.supportFragmentManager.fragments.single { it is DialogFragment } as DialogFragment)
            .requireView().findViewById<View>(R.id.qr_code_text).performClick()
        ShadowLooper.idleMainLooper()

        val holder = shadowOf(activity.findViewById<SurfaceView>(R.id.camera_view)).fakeSurfaceHolder
        // Copies the callbacks first, so a callback that changes the list does not disturb the
        // loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        val camera = activity.viewModel.qrDetector.camera!!
        val size = camera.parameters.previewSize
        val code = qr(QR, size.width, size.height)
        // NV21: the luminance plane, then neutral chroma
        val frame = ByteArray(size.width * size.height * 3 / 2) { i ->
            if (i >= size.width * size.height) -128 else if (code(i % size.width, i / size.width)) 0 else -1
        }
        shadowOf(camera).invokePreviewCallback(frame)
        ShadowLooper.idleMainLooper()
        val action = activity.findViewById<TextView>(R.id.qr_code_action)
        // A detected code turns the action into the scan title. Tapping it sends the code to the
        // server.
        assertEquals(activity.getString(R.string.top_title_scan), action.text.toString())
        action.performClick()

        await { status(activity) == qrResult(activity, SUCCESS) }
        assertEquals(server!!.issued[QR], (Api.getKeys(app).single() as PersonalKey).mobileId)
    }

    @Test
    fun pickedPictureWithAMobileQrAddsTheKeyAndOneWithoutAddsNone() {
        server = KeyIssueServer(listOf(QR))
        val activity = start()
        // Opens the QR options directly rather than through the button.
        activity.onQrCodeRequest()
        ShadowLooper.idleMainLooper()
        fun pick(text: String?) {
            // The same file is overwritten on each pick.
            val file = File(app.cacheDir, "picked.png")
            val code = qr(text, 300, 300)
            val picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply {
                for (x in 0 until 300) for (y in 0 until 300) setPixel(x, y, if (code(x, y)) Color.BLACK else Color.WHITE)
            }
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            activity.findViewById<View>(R.id.qr_code_open_file).performClick()
            ShadowLooper.idleMainLooper()
            val picker = shadowOf(activity).nextStartedActivityForResult.intent
            // Answers the picker's request with OK and a file Uri pointing at the picture just
            // written.
            shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            ShadowLooper.idleMainLooper()
        }

        pick(null)
        // A picture without a code stores no key and makes no request that issues one.
        assertTrue(Api.getKeys(app).isEmpty() && server!!.issued.isEmpty())
        pick(QR)
        await { Api.getKeys(app).isNotEmpty() }
        assertEquals(server!!.issued[QR], (Api.getKeys(app).single() as PersonalKey).mobileId)
    }

    @Test
    fun qrChecksAndResults() {
        val viewModel = start().viewModel
        val seen = mutableListOf<QrValidationState>()
        viewModel.qrValidationState.observeForever { seen += it }
        fun scan(qr: String): QrValidationState {
            seen.clear()
            viewModel.processMobileQR(qr)
            // VALID can appear before the outcome, so the scan waits for a later state.
            await { seen.isNotEmpty() && seen.last() != VALID }
            return seen.last()
        }

        // With no server running, the answer is UNKNOWN_SERVER_RESPONSE.
        assertEquals(UNKNOWN_SERVER_RESPONSE, scan(QR))
        // a second network that comes and goes leaves the first one up
        network(up = true, ShadowNetwork.newInstance(7))
        network(up = false, ShadowNetwork.newInstance(7))
        assertEquals(UNKNOWN_SERVER_RESPONSE, scan(QR))
        // Once the active network is lost, the check stops at NO_INTERNET.
        network(up = false)
        assertEquals(NO_INTERNET, scan(QR))
        network(up = true)
        server = KeyIssueServer(listOf(QR))
        // Text that is not a mobile QR code is reported as UNKNOWN.
        assertEquals(UNKNOWN, scan("https://example.com/key"))
        assertEquals(SUCCESS, scan(QR))
        // Scanning the same code while its key is stored gives ALREADY_EXIST.
        assertEquals(ALREADY_EXIST, scan(QR))
        KeyStore.clearKey(app, Api.getKeys(app).single().id, true)
        // After the key is removed locally, the server refuses the used code and no key is stored.
        assertEquals(REJECTED_QR_USED, scan(QR))
        assertTrue(Api.getKeys(app).isEmpty())
    }

    private companion object {
        const val QR = "MQR-7f3a9c21-4b8e"
    }
}
