/*
 * Immutable record of one scan finding, parsed from report JSON and shown as a card.
 */
package com.cyneno.rma

data class Finding(
    val location: String,
    val algorithm: String,
    val keySize: Int?,
    val fingerprint: String?,
    val recommended: List<String>,
    val encrypted: Boolean,
    val format: String,
    val usageGuess: String,
    val playbookId: String?,
    val comment: String?
)
