/*
 * Maps DeliveryFeeMode to and from a single lowercase string, declared as a primitive string kind.
 * Decoding reads one string and falls back to DISABLED, and encoding writes each constant's
 * matching string.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Custom serializer mapping DeliveryFeeMode to/from its backend string form. */
object DeliveryFeeModeSerializer : KSerializer<DeliveryFeeMode> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("DeliveryFeeMode", PrimitiveKind.STRING)

    /**
     * Any unmatched string, including "disabled", "FIXED" in upper case or an empty value, reaches
     * else and becomes DISABLED, so decoding never fails on unknown values.
     */
    override fun deserialize(decoder: Decoder): DeliveryFeeMode =
        when (decoder.decodeString()) {
            "fixed" -> DeliveryFeeMode.FIXED
            "by_district" -> DeliveryFeeMode.BY_DISTRICT
            else -> DeliveryFeeMode.DISABLED
        }

    override fun serialize(encoder: Encoder, value: DeliveryFeeMode) {
        // The exhaustive when has no else, so adding a constant to DeliveryFeeMode stops
        // compilation until it gets a string here.
        val stringValue = when (value) {
            DeliveryFeeMode.DISABLED -> "disabled"
            DeliveryFeeMode.FIXED -> "fixed"
            DeliveryFeeMode.BY_DISTRICT -> "by_district"
        }
        encoder.encodeString(stringValue)
    }
}
