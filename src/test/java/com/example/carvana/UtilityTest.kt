/*
 * Robolectric tests call Utility directly on today's CSV file in the test application's storage.
 * They check its name, that the header is written only once, that duplicates are refused and rows
 * deleted, how an absent file behaves, that repeated reads leave no files open, and how
 * addBarcodeAndYearToCSV stamps its rows. Each test relies on starting without the file.
 */
package com.example.carvana

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UtilityTest {

    /**
     * The required first line of the file, and the column order of every row.
     */
    private val header = "Date,Time,DayOfWeek,StockNumber,Insurer"
    private val file: File = Utility.getTodayCsvFile(RuntimeEnvironment.getApplication())

    /**
     * A fixed date and time, so written lines can be compared as literal strings.
     */
    private fun row(stockNumber: String) = Barcode("2026-12-16", "09:30:00", "Wednesday", stockNumber, "Carvana")

    @Test
    fun todaysFileIsNamedByMonthAndDay() {
        // Full month name and two-digit day, in the default locale.
        val monthAndDay = SimpleDateFormat("MMMM-dd", Locale.getDefault()).format(Date())
        assertEquals("carvana-stocks-$monthAndDay.csv", file.name)
    }

    @Test
    fun addWritesTheHeaderOnceAndRefusesAPresentStockNumber() {
        assertTrue(Utility.addBarcodeToCSV(row("111111"), file))
        assertTrue(Utility.addBarcodeToCSV(row("222222"), file))
        // Refusal depends only on the stock number: a row with a different insurer still counts as
        // present and is not written.
        assertFalse(Utility.addBarcodeToCSV(row("111111").copy(insurer = "Other"), file))
        assertEquals(
            listOf(header, "2026-12-16,09:30:00,Wednesday,111111,Carvana", "2026-12-16,09:30:00,Wednesday,222222,Carvana"),
            file.readLines()
        )
        // Reading skips the header and parses equal Barcode values back.
        assertEquals(listOf(row("111111"), row("222222")), Utility.readBarcodesFromCSV(file))
    }

    @Test
    fun deleteRewritesTheFileWithItsHeaderAndRefusesAnAbsentNumber() {
        Utility.addBarcodeToCSV(row("111111"), file)
        Utility.addBarcodeToCSV(row("222222"), file)
        assertTrue(Utility.deleteBarcodeFromCSV("111111", file))
        assertEquals(listOf(header, "2026-12-16,09:30:00,Wednesday,222222,Carvana"), file.readLines())
        assertFalse(Utility.deleteBarcodeFromCSV("111111", file))
        // Removing the last row leaves the header alone, not an empty file.
        assertTrue(Utility.deleteBarcodeFromCSV("222222", file))
        assertEquals(listOf(header), file.readLines())
    }

    @Test
    fun aMissingFileHoldsNoRowsAndNoDuplicate() {
        // An absent file reads as no rows, holds no duplicate and has nothing to delete.
        assertEquals(emptyList<Barcode>(), Utility.readBarcodesFromCSV(file))
        assertFalse(Utility.isBarcodeDuplicate("111111", file))
        assertFalse(Utility.deleteBarcodeFromCSV("111111", file))
        Utility.addBarcodeToCSV(row("111111"), file)
        assertTrue(Utility.isBarcodeDuplicate("111111", file))
        assertFalse(Utility.isBarcodeDuplicate("222222", file))
    }

    @Test
    fun readingTheDaysFileLeavesNoFileOpen() {
        Utility.addBarcodeToCSV(row("111111"), file)
        // Counts this process's open descriptors through /proc, a Linux-only path.
        fun openFiles() = File("/proc/self/fd").list()!!.size
        val before = openFiles()
        repeat(20) { Utility.isBarcodeDuplicate("111111", file) }
        // Twenty readers left open would add at least twenty descriptors, so a smaller count means
        // each check closes its file.
        assertTrue(openFiles() < before + 20)
    }

    @Test
    fun addBarcodeAndYearStampsNowAndItsInsurerAndRefusesADuplicate() {
        val before = Date()
        assertTrue(Utility.addBarcodeAndYearToCSV("333333", "1999", file))
        // The year is not part of the duplicate check, so 333333 is refused whatever year
        // accompanies it.
        assertFalse(Utility.addBarcodeAndYearToCSV("333333", "2026", file))
        val saved = Utility.readBarcodesFromCSV(file).single()
        assertEquals(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(before), saved.date)
        // Only the HH:mm:ss shape is checked, since the exact second can't be predicted.
        assertTrue(saved.time.matches(Regex("\\d{2}:\\d{2}:\\d{2}")))
        assertEquals(SimpleDateFormat("EEEE", Locale.getDefault()).format(before), saved.dayOfWeek)
        // The insurer comes out as the default value, since none is passed in.
        assertEquals(Barcode(saved.date, saved.time, saved.dayOfWeek, "333333", "Carvana"), saved)
    }
}
