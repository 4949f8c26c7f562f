package com.example.onetappos.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive

/**
 * Accepts both a JSON number and a JSON string, normalizing to Double.
 * A string that does not parse as a number decodes to 0.0.
 */
object FlexibleDoubleSerializer : KSerializer<Double> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexibleDouble", PrimitiveKind.DOUBLE)

    override fun serialize(encoder: Encoder, value: Double) {
        // Always written as a number, so a value read from the string "12.5" is written back as
        // 12.5.
        encoder.encodeDouble(value)
    }

    override fun deserialize(decoder: Decoder): Double {
        // Works only under the JSON format; any other decoder fails this cast.
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonPrimitive
        return if (element.isString) {
            element.content.toDoubleOrNull() ?: 0.0
        } else {
            // An unquoted non-numeric primitive such as true is not a string, so this throws
            // rather than falling back to 0.0.
            element.double
        }
    }
}
