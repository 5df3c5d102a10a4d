/*
 * Drives one screen that collects six-digit stock numbers, either read by on-device text
 * recognition from the back camera or typed by hand, and records them through Utility into a CSV
 * file for the current day. Camera frames go from CameraX to TextAnalyzer on a single background
 * executor. Matches go to handleDetectedStock, and a number read twice in a row is posted to
 * barcodeResult. The observer of barcodeResult opens a Yes/No dialog that leads to saveBarcode,
 * with dialogDisplayed and recentDetections as the shared state that gates this path. The add and
 * delete forms are shown by swapping view visibility, and list and delete work on the file from
 * Utility.getTodayCsvFile.
 */
package com.example.carvana

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.Spanned
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Owns every view reference, the camera executor and the detection state, so all camera, dialog
 * and file actions run through this one activity instance.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var tvBarcodeResult: TextView
    private lateinit var btnStartScanning: Button
    private lateinit var btnStopScanning: Button
    private lateinit var btnDisplayStocks: Button
    private lateinit var btnAddStockNumber: Button
    private lateinit var btnDeleteStockNumber: Button
    private lateinit var btnSaveStockNumber: Button
    private lateinit var btnCancelStockNumber: Button
    private lateinit var btnConfirmDeleteStockNumber: Button
    private lateinit var btnCancelDeleteStockNumber: Button
    private lateinit var btnSendEmail: Button
    private lateinit var btnExit: Button
    private lateinit var etStockNumber: EditText
    private lateinit var etInsurer: EditText
    private lateinit var etDeleteStockNumber: EditText
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Carries the confirmed result from the analysis path to the UI. postValue lets it be written
     * from any thread, and the observer in onCreate always runs on the main thread.
     */
    private val barcodeResult = MutableLiveData<String>()
    private var detectedBarcode: String? = null // Store the detected barcode temporarily
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult starts the camera only
     * when the returned code equals this value.
     */
    private val CAMERA_PERMISSION_CODE = 1001
    /**
     * Set by showConfirmationDialog and cleared by both of its buttons. While it is true, new
     * confirmations still update the text view but open no second dialog.
     */
    private var dialogDisplayed = false // Prevent showing multiple dialogs
    /**
     * Sliding window of the latest OCR matches, trimmed by handleDetectedStock so it never holds
     * more than confirmationThreshold entries.
     */
    private val recentDetections = ArrayDeque<String>() // Store recent detections
    private val confirmationThreshold = 2 // Number of consecutive matches required
    // One recognizer serves every scan; it is created on the first frame and closed in onDestroy.
    private val textRecognizer = lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        previewView = findViewById(R.id.previewView)
        tvBarcodeResult = findViewById(R.id.tvBarcodeResult)
        btnStartScanning = findViewById(R.id.btnStartScanning)
        btnStopScanning = findViewById(R.id.btnStopScanning)
        btnDisplayStocks = findViewById(R.id.btnDisplayStocks)
        btnAddStockNumber = findViewById(R.id.btnAddStockNumber)
        btnDeleteStockNumber = findViewById(R.id.btnDeleteStockNumber)
        btnSaveStockNumber = findViewById(R.id.btnSaveStockNumber)
        btnCancelStockNumber = findViewById(R.id.btnCancelStockNumber)
        btnConfirmDeleteStockNumber = findViewById(R.id.btnConfirmDeleteStockNumber)
        btnCancelDeleteStockNumber = findViewById(R.id.btnCancelDeleteStockNumber)
        btnSendEmail = findViewById(R.id.btnSendEmail)
        btnExit = findViewById(R.id.btnExit)
        etStockNumber = findViewById(R.id.etStockNumber)
        etInsurer = findViewById(R.id.etInsurer)
        etDeleteStockNumber = findViewById(R.id.etDeleteStockNumber)

        // A single thread means analyze calls never overlap. onDestroy shuts this executor down.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Observe changes to barcodeResult
        barcodeResult.observe(this) { result ->
            tvBarcodeResult.text = result
            // Only messages with this exact prefix lead to a dialog, and the prefix must match the
            // string built in handleDetectedStock. For "Barcode detected: 123456", the dialog
            // shows 123456.
            if (!dialogDisplayed && result.startsWith("Barcode detected: ")) {
                val stockNumber = result.removePrefix("Barcode detected: ")
                detectedBarcode = stockNumber
                showConfirmationDialog(stockNumber)
            }
        }

        btnStartScanning.setOnClickListener {
            // Without the camera permission the request is made and the buttons stay unchanged.
            // The camera is then started from onRequestPermissionsResult once the user grants
            // access.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_CODE)
            } else {
                startCameraWithOCR() // Start camera and OCR detection
                btnStartScanning.visibility = View.GONE
                btnStopScanning.visibility = View.VISIBLE // Show Stop button
            }
        }

        btnStopScanning.setOnClickListener {
            stopCamera()
            btnStopScanning.visibility = View.GONE
            btnStartScanning.visibility = View.VISIBLE // Show Start button
        }

        btnDisplayStocks.setOnClickListener {
            displayStockNumbers() // Display saved stock numbers
        }

        btnAddStockNumber.setOnClickListener {
            showAddStockNumberFields()
        }

        btnSaveStockNumber.setOnClickListener {
            saveStockNumber()
        }

        btnCancelStockNumber.setOnClickListener {
            hideAddStockNumberFields()
        }

        btnDeleteStockNumber.setOnClickListener {
            showDeleteStockNumberFields()
        }

        btnConfirmDeleteStockNumber.setOnClickListener {
            deleteStockNumber()
        }

        btnCancelDeleteStockNumber.setOnClickListener {
            hideDeleteStockNumberFields()
        }

        btnSendEmail.setOnClickListener {
            sendEmail()
        }

        // finishAffinity closes this activity and every activity below it in the same task, not
        // only the current screen.
        btnExit.setOnClickListener {
            finishAffinity()
        }

        // Filters run in array order: the length cap applies first, then the digits-only filter,
        // so the fields accept at most six characters, all of them digits.
        etStockNumber.filters = arrayOf(InputFilter.LengthFilter(6), DigitsInputFilter())
        etDeleteStockNumber.filters = arrayOf(InputFilter.LengthFilter(6), DigitsInputFilter())
    }

    /**
     * Start Camera with OCR for Stock Number Detection
     */
    private fun startCameraWithOCR() {
        // The provider comes back as a future. The listener runs on the main executor, which is
        // the thread that binding to the lifecycle needs.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()

            val preview = Preview.Builder().build().apply {
                setSurfaceProvider(previewView.surfaceProvider)
            }

            // KEEP_ONLY_LATEST drops frames that arrive while a frame is still being recognized,
            // so recognition runs on the newest frame instead of building a queue.
            val imageAnalyzer = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
                .apply {
                    setAnalyzer(cameraExecutor, TextAnalyzer())
                }

            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // Unbinding first lets Start be pressed again after Stop, or after a permission grant,
            // without binding the same use cases twice.
            cameraProvider.unbindAll()
            // Binding to this activity ties preview and analysis to its lifecycle, so CameraX
            // stops them when the activity is destroyed.
            cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalyzer)
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Analyze Camera Feed for 6-Digit Stock Numbers
     */
    private inner class TextAnalyzer : ImageAnalysis.Analyzer {
        /**
         * Each ImageProxy must be closed before CameraX delivers the next frame, so both the early
         * return and the recognition result end with close.
         */
        override fun analyze(imageProxy: ImageProxy) {
            val mediaImage = imageProxy.image ?: run {
                imageProxy.close()
                return
            }

            // Passing the frame's rotation lets the recognizer read text that the sensor captured
            // sideways.
            val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)

            // Recognition is asynchronous, so analyze returns at once. The frame stays open until
            // the complete listener runs, whether recognition succeeded or failed.
            textRecognizer.value.process(inputImage)
                .addOnSuccessListener { visionText ->
                    val detectedText = visionText.text
                    // \b on both sides rejects digit runs longer than six. Only the first match in
                    // the frame's text is used, so "Lot 1234567 stock 123456" yields 123456.
                    val stockNumberPattern = Regex("\\b\\d{6}\\b")
                    val stockNumber = stockNumberPattern.find(detectedText)?.value

                    if (stockNumber != null && stockNumber.all { it.isDigit() }) {
                        handleDetectedStock(stockNumber)
                    }
                }
                .addOnCompleteListener {
                    imageProxy.close()
                }
        }
    }

    /**
     * Requires two consecutive matching reads. For example, reads 123456 then 654321 leave
     * [123456, 654321], which is not confirmed. A further 654321 trims the window to [654321,
     * 654321] and confirms it.
     */
    fun handleDetectedStock(stockNumber: String) {
        // Add the detected stock number to the history
        recentDetections.addLast(stockNumber)

        // If the history exceeds the confirmation threshold, trim the oldest entry
        if (recentDetections.size > confirmationThreshold) {
            // With a threshold of 2, a third entry pushes out the oldest, so only the last two
            // reads are compared.
            recentDetections.removeFirst()
        }

        // Confirmed once the history is full and all its entries are the same as the last detection
        val isConfirmed = recentDetections.size == confirmationThreshold && recentDetections.all { it == stockNumber }

        // Clearing after a post means the next confirmation needs two fresh reads, even if the
        // camera keeps seeing the same number.
        if (isConfirmed) {
            // Post the barcode result
            barcodeResult.postValue("Barcode detected: $stockNumber")
            // Reset the detection history
            recentDetections.clear()
        }
    }

    private fun showConfirmationDialog(stockNumber: String) {
        // The flag is raised before the dialog appears, so confirmations that arrive while it is
        // open do not stack further dialogs. The camera keeps running behind it.
        dialogDisplayed = true
        AlertDialog.Builder(this)
            .setTitle("Confirm Stock Number")
            .setMessage("Is this the correct stock number?\n\n$stockNumber")
            .setPositiveButton("Yes") { _, _ ->
                saveBarcode(stockNumber) // Save the stock number if user agrees
                // saveBarcode runs first and shows its own toast, then the flag drops so the next
                // confirmed read can open a dialog again.
                dialogDisplayed = false
            }
            .setNegativeButton("No") { dialog, _ ->
                dialog.dismiss() // Dismiss if user disagrees
                // Rejecting clears the held number. The same number may still be confirmed again
                // by the next two matching reads.
                detectedBarcode = null
                dialogDisplayed = false
            }
            .setCancelable(false) // Prevent dismissing by tapping outside
            .show()
    }

    /**
     * Both the OCR path and the manual form end here. The insurer defaults to the fixed string
     * when the caller passes none.
     */
    private fun saveBarcode(barcode: String, insurer: String = "Carvana") {
        // The anchored pattern checks the whole string. "12345" and "1234567" are both rejected
        // with a toast, and nothing is written.
        if (!Regex("^\\d{6}$").matches(barcode)) {
            showToast("Invalid barcode format: $barcode")
            return
        }

        val csvFile = Utility.getTodayCsvFile(this)
        // A number already present in today's file is refused, so confirming it twice leaves a
        // single row.
        if (Utility.isBarcodeDuplicate(barcode, csvFile)) {
            showToast("Duplicate barcode detected: $barcode")
            return
        }

        // Date, time and weekday are all formatted from one Date, so the three fields always
        // describe the same instant. The weekday name follows the device locale, e.g. "Monday" in
        // English.
        val date = Date()
        val dateText = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date)
        val timeText = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(date)
        val dayText = SimpleDateFormat("EEEE", Locale.getDefault()).format(date)
        // OCR reads are written with the insurer "Carvana"; manual entries with the typed insurer.
        val barcodeEntry = Barcode(dateText, timeText, dayText, barcode, insurer)

        val success = Utility.addBarcodeToCSV(barcodeEntry, csvFile)
        showToast(if (success) "Barcode saved: $barcode" else "Error saving barcode: $barcode")
    }

    /**
     * Hides every main button and shows the entry fields, so scanning cannot be started while the
     * add form is open.
     */
    private fun showAddStockNumberFields() {
        btnStartScanning.visibility = View.GONE
        btnStopScanning.visibility = View.GONE
        btnAddStockNumber.visibility = View.GONE
        btnDeleteStockNumber.visibility = View.GONE
        btnDisplayStocks.visibility = View.GONE
        btnSendEmail.visibility = View.GONE
        btnExit.visibility = View.GONE
        etStockNumber.visibility = View.VISIBLE
        etInsurer.visibility = View.VISIBLE
        btnSaveStockNumber.visibility = View.VISIBLE
        btnCancelStockNumber.visibility = View.VISIBLE
    }

    /**
     * Restores the main layout. Stop stays hidden because this form could only be opened with the
     * camera stopped from the user's side.
     */
    private fun hideAddStockNumberFields() {
        btnStartScanning.visibility = View.VISIBLE
        btnStopScanning.visibility = View.GONE
        btnAddStockNumber.visibility = View.VISIBLE
        btnDeleteStockNumber.visibility = View.VISIBLE
        btnDisplayStocks.visibility = View.VISIBLE
        btnSendEmail.visibility = View.VISIBLE
        btnExit.visibility = View.VISIBLE
        etStockNumber.visibility = View.GONE
        etInsurer.visibility = View.GONE
        btnSaveStockNumber.visibility = View.GONE
        btnCancelStockNumber.visibility = View.GONE
    }


    /**
     * Same swap as the add form, but shows the delete field and its confirm and cancel buttons.
     */
    private fun showDeleteStockNumberFields() {
        btnStartScanning.visibility = View.GONE
        btnStopScanning.visibility = View.GONE
        btnAddStockNumber.visibility = View.GONE
        btnDeleteStockNumber.visibility = View.GONE
        btnDisplayStocks.visibility = View.GONE
        btnSendEmail.visibility = View.GONE
        btnExit.visibility = View.GONE
        etDeleteStockNumber.visibility = View.VISIBLE
        btnConfirmDeleteStockNumber.visibility = View.VISIBLE
        btnCancelDeleteStockNumber.visibility = View.VISIBLE
    }

    /**
     * Mirrors hideAddStockNumberFields for the delete form, returning to the main buttons with
     * Stop hidden.
     */
    private fun hideDeleteStockNumberFields() {
        btnStartScanning.visibility = View.VISIBLE
        btnStopScanning.visibility = View.GONE
        btnAddStockNumber.visibility = View.VISIBLE
        btnDeleteStockNumber.visibility = View.VISIBLE
        btnDisplayStocks.visibility = View.VISIBLE
        btnSendEmail.visibility = View.VISIBLE
        btnExit.visibility = View.VISIBLE
        etDeleteStockNumber.visibility = View.GONE
        btnConfirmDeleteStockNumber.visibility = View.GONE
        btnCancelDeleteStockNumber.visibility = View.GONE
    }

    /**
     * The field text is passed as typed, including empty. The boolean from deleteBarcodeFromCSV
     * alone decides the toast, and the form stays open after the field is cleared.
     */
    private fun deleteStockNumber() {
        val stockNumber = etDeleteStockNumber.text.toString()
        val csvFile = Utility.getTodayCsvFile(this)
        val success = Utility.deleteBarcodeFromCSV(stockNumber, csvFile)
        showToast(if (success) "Deleted $stockNumber" else "Could not find $stockNumber")
        etDeleteStockNumber.setText("")
    }

    private fun displayStockNumbers() {
        val csvFile = Utility.getTodayCsvFile(this)
        val barcodes = Utility.readBarcodesFromCSV(csvFile)
        // One stock number per line. An empty file or list yields an empty string, which switches
        // the dialog to the placeholder message.
        val stockNumbers = barcodes.joinToString("\n") { it.stockNumber }

        AlertDialog.Builder(this)
            .setTitle("Saved Stock Numbers")
            .setMessage(if (stockNumbers.isEmpty()) "No stock numbers found." else stockNumbers)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Turns any inserted text into its digits alone, e.g. pasting "12-34" inserts "1234". A null
     * source returns null, which leaves the input as is.
     */
    private class DigitsInputFilter : InputFilter {
        override fun filter(
            source: CharSequence?,
            start: Int,
            end: Int,
            dest: Spanned?,
            dstart: Int,
            dend: Int
        ): CharSequence? {
            return source?.let {
                val digitsOnly = StringBuilder()
                for (i in it.indices) {
                    if (Character.isDigit(it[i])) digitsOnly.append(it[i])
                }
                // A non-null return always replaces the inserted text with this builder, even when
                // nothing was removed.
                digitsOnly
            }
        }
    }

    private fun saveStockNumber() {
        val stockNumber = etStockNumber.text.toString()

        // Checked here as well as in saveBarcode, so a bad entry gets this message and the form
        // stays open for correction.
        if (stockNumber.length != 6 || !stockNumber.all { it.isDigit() }) {
            showToast("Stock number must be exactly 6 digits")
            return
        }

        // The form is cleared and closed after this call even when saveBarcode refused a
        // duplicate. The outcome is shown only by its toast.
        saveBarcode(stockNumber, etInsurer.text.toString())
        etStockNumber.setText("")
        // Puts the default insurer text back, so the next manual entry starts with it prefilled.
        etInsurer.setText("Carvana")
        hideAddStockNumberFields()
    }

    private fun sendEmail() {
        // The name is built from the full month name and two-digit day in the device locale, e.g.
        // "March-05" in English, and is looked up in the app's external files directory.
        val csvFileName = "carvana-stocks-${SimpleDateFormat("MMMM-dd", Locale.getDefault()).format(Date())}.csv"
        val csvFile = File(getExternalFilesDir(null), csvFileName)

        // Nothing is sent when no file exists under that name, so on a day with no saves the user
        // only sees a toast.
        if (!csvFile.exists()) {
            showToast("No stock numbers found for today.")
            return
        }

        val sendTo = arrayOf("recipient1@mail.example", "recipient2@mail.example")

        // Any exception thrown while building or launching the email is logged and reported by
        // toast instead of closing the activity.
        try {
            Utility.sendEmailWithCSV(this, csvFile, "Daily Stock Numbers", "Please find attached CSV file for today's Carvana Stock Numbers", sendTo)
            showToast("Emailing Carvana Stocks")
        } catch (e: Exception) {
            Log.e("MainActivity", "Error sending email", e)
            showToast("Failed to send email.")
        }
    }

    /**
     * Unbinding every use case stops both preview and analysis. The provider is the same
     * process-wide instance used by startCameraWithOCR.
     */
    private fun stopCamera() {
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            val cameraProvider = cameraProviderFuture.get()
            cameraProvider.unbindAll()
        }, ContextCompat.getMainExecutor(this))
    }

    private fun showToast(msg:String){
        val toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT)
        toast.show()
        // The toast is cancelled after 3000 ms if it is still on screen, using a handler on the
        // main looper.
        Handler(Looper.getMainLooper()).postDelayed({ toast.cancel() }, 3000)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // getOrNull covers an empty result array, which a request cancelled by the user can
        // return, so that case leaves the buttons unchanged.
        if (requestCode == CAMERA_PERMISSION_CODE && grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED) {
            startCameraWithOCR()
            btnStartScanning.visibility = View.GONE
            btnStopScanning.visibility = View.VISIBLE // Show Stop button
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
        // isInitialized avoids creating a recognizer only to close it when no frame was ever
        // analyzed.
        if (textRecognizer.isInitialized()) textRecognizer.value.close()
    }
}
