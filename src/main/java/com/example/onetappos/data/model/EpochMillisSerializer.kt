package com.example.onetappos.data.model

import kotlin.time.Instant
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * Serializes a [EpochMillis] as a single JSON primitive (not a nested object).
 *
 * Wire format: accept either an ISO-8601 date/date-time string or a raw epoch-millis
 * number; always encode back as an ISO datetime string ([Instant.toString]).
 */
@OptIn(kotlin.time.ExperimentalTime::class)
object EpochMillisSerializer : KSerializer<EpochMillis> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("EpochMillis", PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder): EpochMillis {
        // Only the Json format works here; any other decoder fails this cast.
        val element = (decoder as JsonDecoder).decodeJsonElement().jsonPrimitive
        val millis =
            if (element.isString) {
                val raw = element.content
                // Promote a bare `YYYY-MM-DD` to an ISO datetime pinned to UTC midnight,
                // since `Instant.parse` does not accept a date-only string.
                val normalized = if (dateOnlyPattern.matches(raw)) "${raw}T00:00:00Z" else raw
                // A string that is not a valid ISO instant with an offset throws rather than
                // defaulting.
                Instant.parse(normalized).toEpochMilliseconds()
            } else {
                // Fractional or non-numeric primitives, including JSON null, become 0, the Unix
                // epoch.
                element.longOrNull ?: 0L
            }
        return EpochMillis(millis)
    }

    override fun serialize(
        encoder: Encoder,
        value: EpochMillis,
    ) {
        // Output is UTC with a Z suffix, e.g. 0 encodes as 1970-01-01T00:00:00Z.
        encoder.encodeString(Instant.fromEpochMilliseconds(value.millis).toString())
    }
}
