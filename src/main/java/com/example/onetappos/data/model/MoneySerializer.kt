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
import kotlinx.serialization.json.longOrNull
import kotlin.math.roundToLong

/**
 * JSON handling for [Money].
 *
 * **Deserialization**: reads a JSON **string** ([content.toDoubleOrNull], 0 if unparsable) first,
 * else **long**, else **double** (nearest whole via [roundToLong] for fractional JSON numbers).
 *
 * **Serialization**: whole shillings as a JSON integer.
 */
object MoneySerializer : KSerializer<Money> {

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("Money", PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder): Money {
        // Only works with the Json format; other decoders fail this cast.
        val primitive = (decoder as JsonDecoder).decodeJsonElement().jsonPrimitive

        // A string "12.6" becomes 13 and "abc" becomes 0; a "NaN" string makes roundToLong throw.
        if (primitive.isString) {
            val decimal = primitive.content.toDoubleOrNull() ?: 0.0
            return Money(decimal.roundToLong())
        }

        // Integer numbers are taken exactly, so values above 2^53 never pass through double.
        primitive.longOrNull?.let { return Money(it) }

        // Fractional numbers round to the nearest whole shilling; non-numeric values throw here.
        val decimal = primitive.double
        return Money(decimal.roundToLong())
    }

    override fun serialize(encoder: Encoder, value: Money) {
        encoder.encodeLong(value.shillings)
    }
}
