/*
 * Robolectric UI tests drive MainActivity through its buttons and through handleDetectedStock,
 * then check view visibility, labels, toasts, dialogs, started intents and today's CSV file as
 * read back through Utility. Each test gets a freshly set-up activity. Every helper that clicks or
 * feeds a read idles the main looper afterwards, so posted work, dialogs and toasts exist before
 * assertions run. The camera test registers a fake back camera with the shadow CameraManager and
 * polls CameraX state, because CameraX binds on threads of its own.
 */
package com.example.carvana

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.Uri
import android.os.Looper
import android.util.Size
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.mlkit.common.internal.MlKitInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Rebuilt by launch before each test, so no view state carries over between tests.
     */
    private lateinit var activity: MainActivity
    /**
     * The first two entries are the preview and the result text, so drop(2) leaves just the six
     * buttons whose labels and visibility several tests compare.
     */
    private val mainScreen = listOf(
        R.id.previewView, R.id.tvBarcodeResult, R.id.btnStartScanning, R.id.btnDisplayStocks,
        R.id.btnAddStockNumber, R.id.btnDeleteStockNumber, R.id.btnSendEmail, R.id.btnExit
    )

    @Before
    fun launch() {
        // setup() takes the activity through create, start, resume and visible, so its listeners
        // are wired before any click.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Runs everything queued on the paused main looper, so work posted by listeners has happened
     * before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(id: Int) {
        // performClick calls the listener synchronously, and idling afterwards flushes anything
        // that listener posted.
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Only VISIBLE counts, so GONE and INVISIBLE both read as hidden.
     */
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * setText passes through any input filters on the field, which is how the add test sees
     * characters dropped or cut off.
     */
    private fun type(id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * The same file the activity writes, so tests can seed it before clicking and inspect it
     * afterwards.
     */
    private fun todayFile() = Utility.getTodayCsvFile(activity)

    /**
     * Keeps only the stock-number column, in file order; an absent file yields an empty list.
     */
    private fun todayStockNumbers() = Utility.readBarcodesFromCSV(todayFile()).map { it.stockNumber }

    /**
     * Null when no dialog has been shown in this test.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    /**
     * The button runs its listener, and idling lets the dismissal and any toast it raises
     * complete.
     */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        idle()
    }

    /**
     * Feeds a stock number as if the scanner had read it, without any camera; the tests show a
     * dialog appears only after the same number is read twice in a row.
     */
    private fun read(stockNumber: String) {
        activity.handleDetectedStock(stockNumber)
        idle()
    }

    @Test
    fun launchShowsTheMainScreenOnly() {
        assertTrue(mainScreen.all(::shown))
        val hidden = listOf(
            R.id.btnStopScanning, R.id.etStockNumber, R.id.etInsurer, R.id.btnSaveStockNumber,
            R.id.btnCancelStockNumber, R.id.etDeleteStockNumber, R.id.btnConfirmDeleteStockNumber,
            R.id.btnCancelDeleteStockNumber
        )
        // The add, delete and stop-scanning controls all start hidden.
        assertTrue(hidden.none(::shown))
        assertEquals(
            listOf("Start Scanning", "Display Stocks", "Add Stock Number", "Delete Stock Number", "Send Email", "Exit"),
            mainScreen.drop(2).map(::text)
        )
    }

    @Test
    fun startScanningAsksForTheCameraThenBindsAndStopUnbinds() {
        // The device's part: ML Kit's start-up provider and a back camera.
        Robolectric.setupContentProvider(MlKitInitProvider::class.java, "com.example.carvana.mlkitinitprovider")
        // Describes a back camera with a single 320x240 output size for both the PRIVATE and the
        // YUV_420_888 format.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED)
            set(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE)
            )
            set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(ImageFormat.PRIVATE, Size(320, 240))
                    .addOutputSize(ImageFormat.YUV_420_888, Size(320, 240))
                    .build()
            )
        }
        // Registered as the only camera, which the later single() call depends on.
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)

        // Without the permission, the click only requests CAMERA and leaves the start button
        // showing.
        click(R.id.btnStartScanning)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertTrue(shown(R.id.btnStartScanning))
        assertFalse(shown(R.id.btnStopScanning))

        // Once the permission is granted, the same click swaps the start button for the stop
        // button and binds the camera.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        click(R.id.btnStartScanning)
        assertTrue(shown(R.id.btnStopScanning))
        assertFalse(shown(R.id.btnStartScanning))
        // The provider future completes off the main thread, so it is polled rather than read at
        // once.
        val provider = ProcessCameraProvider.getInstance(activity)
        await { provider.isDone }
        val camera = provider.get().availableCameraInfos.single()
        await { camera.cameraState.value?.type == CameraState.Type.OPEN }

        // Stopping restores the buttons and unbinding closes the camera.
        click(R.id.btnStopScanning)
        assertTrue(shown(R.id.btnStartScanning))
        assertFalse(shown(R.id.btnStopScanning))
        await { camera.cameraState.value?.type == CameraState.Type.CLOSED }

        // The answer to the first request starts the camera too.
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        // The callback alone, with a granted result, brings the camera back to OPEN.
        await { camera.cameraState.value?.type == CameraState.Type.OPEN }
    }

    /** CameraX works on threads of its own and posts back to the main looper. */
    private fun await(condition: () -> Boolean) {
        // A ten-second ceiling makes a camera that never reaches the state fail the test instead
        // of hanging it.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            // Sleeping lets the CameraX threads progress, and idling then runs what they posted
            // back.
            Thread.sleep(20)
            idle()
        }
        // Checked again after the loop, so a timeout ends in an assertion failure.
        assertTrue(condition())
    }

    @Test
    fun twoEqualReadsAskAndYesSavesOnce() {
        read("481516")
        assertNull(latestDialog())
        // The second equal read shows the number in the result text and asks in a dialog whose
        // message ends with it.
        read("481516")
        assertEquals("Barcode detected: 481516", text(R.id.tvBarcodeResult))
        val dialog = latestDialog()!!
        assertTrue(dialog.message().endsWith("481516"))
        // Yes saves the number to today's file and toasts it.
        dialog.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Barcode saved: 481516", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("481516"), todayStockNumbers())

        // Two more equal reads ask again, but yes now finds the number present, toasts a duplicate
        // and leaves a single row.
        read("481516")
        read("481516")
        latestDialog()!!.press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Duplicate barcode detected: 481516", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("481516"), todayStockNumbers())
    }

    @Test
    fun differentReadsAskNothingAndNoSavesNothing() {
        read("481516")
        // 481516 then 234234 differ, so no dialog appears; only the repeated 234234 raises one.
        read("234234")
        assertNull(latestDialog())
        read("234234")
        val dialog = latestDialog()!!
        assertTrue(dialog.message().endsWith("234234"))
        // No closes the dialog and writes nothing, so today's file is never created.
        dialog.press(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(dialog.isShowing)
        assertFalse(todayFile().exists())
    }

    @Test
    fun addByHandKeepsSixDigitsAndSavesOnlySix() {
        // Adding hides every main button and shows the stock and insurer fields with save and
        // cancel, the insurer prefilled.
        click(R.id.btnAddStockNumber)
        assertTrue(listOf(R.id.etStockNumber, R.id.etInsurer, R.id.btnSaveStockNumber, R.id.btnCancelStockNumber).all(::shown))
        assertTrue(mainScreen.drop(2).none(::shown))
        assertEquals("Carvana", text(R.id.etInsurer))

        // The dash is dropped and the field ends up holding "12345", only five digits, so the save
        // is refused and no file is written.
        type(R.id.etStockNumber, "12-3456")
        assertEquals("12345", text(R.id.etStockNumber))
        click(R.id.btnSaveStockNumber)
        assertEquals("Stock number must be exactly 6 digits", ShadowToast.getTextOfLatestToast())
        assertFalse(todayFile().exists())

        // Seven digits are cut to the first six, which save and return the screen to its main
        // state.
        type(R.id.etStockNumber, "6543210")
        assertEquals("654321", text(R.id.etStockNumber))
        click(R.id.btnSaveStockNumber)
        assertEquals("Barcode saved: 654321", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("654321"), todayStockNumbers())
        assertTrue(mainScreen.all(::shown))
        assertFalse(shown(R.id.etStockNumber))
    }

    @Test
    fun cancelAddReturnsToTheMainScreenWithoutSaving() {
        click(R.id.btnAddStockNumber)
        type(R.id.etStockNumber, "123456")
        // Cancel discards the typed number without writing anything.
        click(R.id.btnCancelStockNumber)
        assertTrue(mainScreen.all(::shown))
        assertFalse(shown(R.id.btnSaveStockNumber))
        assertFalse(todayFile().exists())
    }

    @Test
    fun deleteRemovesThePresentNumberAndClearsTheField() {
        Utility.addBarcodeAndYearToCSV("111111", "2026", todayFile())
        Utility.addBarcodeAndYearToCSV("222222", "2026", todayFile())
        click(R.id.btnDeleteStockNumber)
        assertTrue(listOf(R.id.etDeleteStockNumber, R.id.btnConfirmDeleteStockNumber, R.id.btnCancelDeleteStockNumber).all(::shown))

        type(R.id.etDeleteStockNumber, "111111")
        // A present number is removed from the file and toasted, and the field is cleared for the
        // next entry.
        click(R.id.btnConfirmDeleteStockNumber)
        assertEquals("Deleted 111111", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("222222"), todayStockNumbers())
        assertEquals("", text(R.id.etDeleteStockNumber))

        // The same number is now absent, so the toast reports it missing; the field is still
        // cleared.
        type(R.id.etDeleteStockNumber, "111111")
        click(R.id.btnConfirmDeleteStockNumber)
        assertEquals("Could not find 111111", ShadowToast.getTextOfLatestToast())
        assertEquals("", text(R.id.etDeleteStockNumber))

        click(R.id.btnCancelDeleteStockNumber)
        assertTrue(mainScreen.all(::shown))
        assertFalse(shown(R.id.etDeleteStockNumber))
    }

    @Test
    fun displayListsTodaysNumbersOrSaysThereAreNone() {
        // With no file yet, the dialog says there are no numbers.
        click(R.id.btnDisplayStocks)
        assertEquals("No stock numbers found.", latestDialog()!!.message())

        Utility.addBarcodeAndYearToCSV("111111", "2026", todayFile())
        Utility.addBarcodeAndYearToCSV("222222", "2026", todayFile())
        click(R.id.btnDisplayStocks)
        // Otherwise the dialog lists the stock numbers one per line, in file order.
        assertEquals("111111\n222222", latestDialog()!!.message())
    }

    @Test
    fun sendEmailAttachesTodaysFileWithout000Dashes() {
        // With nothing saved today, sending only toasts and starts no activity.
        click(R.id.btnSendEmail)
        assertEquals("No stock numbers found for today.", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        // Stored with a "000-" prefix so the attachment check can see it stripped.
        Utility.addBarcodeToCSV(Barcode("2026-12-16", "09:30:00", "Wednesday", "000-123456", "Carvana"), todayFile())
        click(R.id.btnSendEmail)
        // The send intent is wrapped in a chooser and read back out of its EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("Daily Stock Numbers", send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertEquals(listOf("recipient1@mail.example", "recipient2@mail.example"), send.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        @Suppress("DEPRECATION")
        val attachment = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The attachment is shared as a content Uri, so it is read back through the content
        // resolver.
        assertEquals("content", attachment.scheme)
        val sent = activity.contentResolver.openInputStream(attachment)!!.bufferedReader().use { it.readLines() }
        // The attached text equals today's file line by line, header included, with every "000-"
        // removed.
        assertEquals(todayFile().readLines().map { it.replace("000-", "") }, sent)
    }

    @Test
    fun exitFinishesTheActivity() {
        click(R.id.btnExit)
        // Exit finishes the activity.
        assertTrue(activity.isFinishing)
    }
}
