/*
 * Decodes and encodes single values with the default Json through the model's custom serializers,
 * each of which accepts more than one JSON shape. Money and the flexible double take strings or
 * numbers. EpochMillis takes a date, an offset timestamp or a number, and DeliveryFeeMode maps
 * lowercase names.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class SerializersTest {
    private val json = Json

    @Test
    fun moneyAcceptsStringsIntegersAndFractions() {
        // Fractions round half up to whole units, so 12.6 and 12.5 both become 13, and unparsable
        // text gives 0. 9007199254740993 (2^53 + 1), which a double cannot hold exactly, must come
        // back unchanged.
        assertEquals(Money(13), json.decodeFromString(MoneySerializer, "\"12.6\""))
        assertEquals(Money(0), json.decodeFromString(MoneySerializer, "\"abc\""))
        assertEquals(Money(9007199254740993), json.decodeFromString(MoneySerializer, "9007199254740993"))
        assertEquals(Money(13), json.decodeFromString(MoneySerializer, "12.5"))
        assertEquals("15000", json.encodeToString(MoneySerializer, Money(15000)))
    }

    @Test
    fun epochMillisAcceptsDatesInstantsAndNumbers() {
        // A bare date is read as midnight UTC, so 1970-01-02 is 86,400,000 ms. A timestamp of
        // 03:00 at +03:00 is the epoch itself. Output is an ISO-8601 UTC instant with
        // milliseconds.
        assertEquals(EpochMillis(86_400_000), json.decodeFromString(EpochMillisSerializer, "\"1970-01-02\""))
        assertEquals(EpochMillis(0), json.decodeFromString(EpochMillisSerializer, "\"1970-01-01T03:00:00+03:00\""))
        assertEquals(EpochMillis(1234), json.decodeFromString(EpochMillisSerializer, "1234"))
        assertEquals("\"1970-01-01T00:00:01.234Z\"", json.encodeToString(EpochMillisSerializer, EpochMillis(1234)))
    }

    @Test
    fun flexibleDoubleAcceptsNumbersAndStrings() {
        assertEquals(12.5, json.decodeFromString(FlexibleDoubleSerializer, "\"12.5\""), 0.0)
        assertEquals(0.0, json.decodeFromString(FlexibleDoubleSerializer, "\"abc\""), 0.0)
        assertEquals(3.0, json.decodeFromString(FlexibleDoubleSerializer, "3"), 0.0)
        assertEquals("5.0", json.encodeToString(FlexibleDoubleSerializer, 5.0))
    }

    @Test
    fun deliveryFeeModeFallsBackToDisabled() {
        assertEquals(DeliveryFeeMode.FIXED, json.decodeFromString(DeliveryFeeModeSerializer, "\"fixed\""))
        assertEquals(DeliveryFeeMode.BY_DISTRICT, json.decodeFromString(DeliveryFeeModeSerializer, "\"by_district\""))
        // Only exact lowercase names match. Other text, even uppercase FIXED, decodes to DISABLED
        // rather than failing.
        assertEquals(DeliveryFeeMode.DISABLED, json.decodeFromString(DeliveryFeeModeSerializer, "\"FIXED\""))
        assertEquals("\"by_district\"", json.encodeToString(DeliveryFeeModeSerializer, DeliveryFeeMode.BY_DISTRICT))
    }
}
