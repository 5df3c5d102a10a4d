/*
 * Keeps a per-day CSV log of scanned stock numbers and shares it by email. Each write path first
 * loads the existing rows through readBarcodesFromCSV and rejects a stock number already present.
 * It then either appends one row or rewrites the whole file, writing the header only when the file
 * is created from scratch. Reading depends on that header row, since columns are looked up by
 * name. Sending copies the log into the cache with "000-" removed and hands the copy to an email
 * chooser through a FileProvider URI.
 */
package com.example.carvana

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.icu.text.SimpleDateFormat
import android.net.Uri
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.Date
import java.util.Locale
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.csv.QuoteMode

object Utility {

    fun getTodayCsvFile(context: Context): File {
        val dateFormat = SimpleDateFormat("MMMM-dd", Locale.getDefault()) // Store month and day only
        val todayDate = dateFormat.format(Date()) // Get today's day and month
        // On the fifth of March in an English locale the name is carvana-stocks-March-05.csv.
        // Because the name has no year, the same date in a later year maps to the same file.
        return File(context.getExternalFilesDir(null), "carvana-stocks-$todayDate.csv")
    }

    /**
     * Appends one prebuilt record unless a row with the same stock number already exists; returns
     * false for a duplicate or a write failure, and true once the row is written.
     */
    fun addBarcodeToCSV(barcode: Barcode, file: File): Boolean {
        val barcodes = readBarcodesFromCSV(file)

        // Check for duplicates
        for (b in barcodes) {
            if (b.stockNumber == barcode.stockNumber) {
                Log.d("Utility", "Duplicate barcode found: ${barcode.stockNumber}")
                return false
            }
        }

        // Checked before the writer is opened, because opening FileWriter creates the file; the
        // header goes only into a brand-new file, so appended rows never repeat it.
        val isNewFile = !file.exists()

        return try {
            val fileWriter = FileWriter(file, true) // true to append
            val csvPrinter: CSVPrinter = if (isNewFile) {
                CSVPrinter(
                    fileWriter,
                    CSVFormat.DEFAULT.withHeader("Date", "Time", "DayOfWeek", "StockNumber", "Insurer")
                        .withQuoteMode(QuoteMode.MINIMAL)
                )
            } else {
                CSVPrinter(fileWriter, CSVFormat.DEFAULT.withQuoteMode(QuoteMode.MINIMAL))
            }

            csvPrinter.printRecord(barcode.date, barcode.time, barcode.dayOfWeek, barcode.stockNumber, barcode.insurer)
            csvPrinter.flush()
            // Closing the printer also closes the FileWriter it wraps.
            csvPrinter.close()
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Removes only the first row whose stock number matches, then rewrites the file from the
     * remaining rows; returns false when nothing matches or writing fails.
     */
    fun deleteBarcodeFromCSV(stockNumber: String, file: File): Boolean {
        val barcodes = readBarcodesFromCSV(file).toMutableList()
        val barcodeToRemove = barcodes.find { it.stockNumber == stockNumber }

        if (barcodeToRemove != null) {
            barcodes.remove(barcodeToRemove)

            return try {
                // Opened without append, so the file is truncated and rebuilt with a fresh header;
                // if the removed row was the only one, just the header remains.
                val fileWriter = FileWriter(file)
                val csvPrinter = CSVPrinter(
                    fileWriter,
                    CSVFormat.DEFAULT.withHeader("Date", "Time", "DayOfWeek", "StockNumber", "Insurer")
                        .withQuoteMode(QuoteMode.MINIMAL)
                )

                for (b in barcodes) {
                    csvPrinter.printRecord(b.date, b.time, b.dayOfWeek, b.stockNumber, b.insurer)
                }

                csvPrinter.flush()
                csvPrinter.close()
                true
            } catch (e: IOException) {
                e.printStackTrace()
                false
            }
        } else {
            Log.d("Utility", "Barcode not found: $stockNumber")
            return false
        }
    }

    /**
     * Attaches the stripped cache copy rather than the original as a text/csv stream with the
     * given subject, body and recipients. The URI authority is the package name followed by
     * ".provider".
     */
    @Throws(IOException::class)
    fun sendEmailWithCSV(context: Context, originalCsvFile: File, subject: String, message: String, recipients: Array<String>) {
        // Create a temporary modified file without '000-' patterns
        val modifiedCsvFile = createTemporaryModifiedCsvFile(context, originalCsvFile)
        val csvUri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", modifiedCsvFile)

        val emailIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, message)
            putExtra(Intent.EXTRA_EMAIL, recipients)
            putExtra(Intent.EXTRA_STREAM, csvUri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // Create a chooser and grant permissions to all potential apps
        val chooser = Intent.createChooser(emailIntent, "Send email using:")
        // Each activity that can handle the chooser is granted read access to the URI explicitly,
        // in addition to the flag carried by the intent.
        val resInfoList = context.packageManager.queryIntentActivities(chooser, PackageManager.MATCH_DEFAULT_ONLY)

        for (resolveInfo in resInfoList) {
            context.grantUriPermission(resolveInfo.activityInfo.packageName, csvUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        context.startActivity(chooser)
    }

    /**
     * Writes a cache copy named "modified_" plus the original name, replacing any earlier copy.
     * Every "000-" on every line is dropped, header included, so a cell 000-12345 becomes 12345;
     * lines without the pattern are copied unchanged.
     */
    @Throws(IOException::class)
    private fun createTemporaryModifiedCsvFile(context: Context, originalCsvFile: File): File {
        val modifiedFile = File(context.cacheDir, "modified_${originalCsvFile.name}")

        modifiedFile.printWriter().use { out ->
            originalCsvFile.forEachLine { line ->
                val modifiedLine = if (line.contains("000-")) line.replace("000-", "") else line
                out.println(modifiedLine)
            }
        }

        return modifiedFile
    }

    /**
     * Exact, case-sensitive match against the StockNumber column only.
     */
    fun isBarcodeDuplicate(barcode: String, file: File): Boolean {
        if (!file.exists()) {
            return false // If the file doesn't exist, no duplicate can exist.
        }

        val existingBarcodes = readBarcodesFromCSV(file)

        // Check if the scanned barcode already exists in the list
        return existingBarcodes.any { it.stockNumber == barcode }
    }

    /**
     * Works like addBarcodeToCSV, but builds the row itself from the scanned stock number, the
     * current clock and a fixed insurer value.
     */
    fun addBarcodeAndYearToCSV(barcode: String, year: String, file: File): Boolean {
        val barcodes = readBarcodesFromCSV(file)

        // Check for duplicates
        for (b in barcodes) {
            if (b.stockNumber == barcode) {
                Log.d("Utility", "Duplicate barcode found: $barcode")
                return false
            }
        }

        val isNewFile = !file.exists()
        return try {
            val fileWriter = FileWriter(file, true) // true to append
            val csvPrinter: CSVPrinter = if (isNewFile) {
                CSVPrinter(
                    fileWriter,
                    CSVFormat.DEFAULT.withHeader("Date", "Time", "DayOfWeek", "StockNumber", "Insurer")
                        .withQuoteMode(QuoteMode.MINIMAL)
                )
            } else {
                CSVPrinter(fileWriter, CSVFormat.DEFAULT.withQuoteMode(QuoteMode.MINIMAL))
            }

            // Get current date and time
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val dayOfWeekFormat = SimpleDateFormat("EEEE", Locale.getDefault())
            // A single Date feeds all three formatters, so a scan just before midnight cannot get
            // one day's date and the next day's weekday.
            val currentDate = Date()

            // Record the scanned barcode with the current date, time, day of the week, and the insurer
            csvPrinter.printRecord(
                dateFormat.format(currentDate), // Date
                timeFormat.format(currentDate), // Time
                dayOfWeekFormat.format(currentDate), // Day of the Week
                barcode,  // Barcode number
                "Carvana"   // Insurer
            )

            csvPrinter.flush()
            csvPrinter.close()
            true
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Treats the first line as the header and maps each later record to a Barcode by column name,
     * so column order in the file does not matter. A missing file gives an empty list, and an
     * IOException returns whatever rows were read before it.
     */
    fun readBarcodesFromCSV(file: File): List<Barcode> {
        val barcodes = mutableListOf<Barcode>()
        if (!file.exists()) return barcodes
        return try {
            // use closes the reader, and with it the file, even when parsing fails.
            FileReader(file).use { fileReader ->
                val csvParser = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(fileReader)
                for (record in csvParser) {
                    val barcode = Barcode(
                        date = record.get("Date"),
                        time = record.get("Time"),
                        dayOfWeek = record.get("DayOfWeek"),
                        stockNumber = record.get("StockNumber"),
                        insurer = record.get("Insurer")
                    )
                    barcodes.add(barcode)
                }
            }
            barcodes
        } catch (e: IOException) {
            e.printStackTrace()
            barcodes
        }
    }
}
