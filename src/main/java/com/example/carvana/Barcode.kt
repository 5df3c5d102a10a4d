/*
 * Holds one logged scan as the five text fields of a CSV row.
 */
package com.example.carvana

data class Barcode(
    val date: String,
    val time: String,
    val dayOfWeek: String,
    val stockNumber: String,
    val insurer: String
)
