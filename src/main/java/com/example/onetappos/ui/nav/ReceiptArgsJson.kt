package com.example.onetappos.ui.nav

import kotlinx.serialization.json.Json

// Tolerates fields added by newer versions of the encoded arguments.
private val receiptArgsJson = Json { ignoreUnknownKeys = true }

fun ReceiptArgs.encodeToJson(): String = receiptArgsJson.encodeToString(ReceiptArgs.serializer(), this)

/**
 * Throws SerializationException on malformed JSON or a missing field, since no field has a
 * default.
 */
fun decodeReceiptArgs(json: String): ReceiptArgs =
    receiptArgsJson.decodeFromString(ReceiptArgs.serializer(), json)
