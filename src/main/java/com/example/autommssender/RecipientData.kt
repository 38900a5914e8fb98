/*
 * Immutable record of one recipient: apartment info, name, phone number, message URL and image
 * URLs.
 */
package com.example.autommssender

data class RecipientData(
    val aptInfo: String,
    val name: String,
    val phoneNumber: String,
    val messageUrl: String,
    val imageUrls: List<String>
)
