package com.example.onetappos.data.model

import kotlinx.serialization.Serializable
import kotlin.jvm.JvmInline

/**
 * An amount in whole shillings stored in a [Long], with arithmetic helpers.
 *
 * JSON uses an integer via [MoneySerializer].
 */
@JvmInline
@Serializable(with = MoneySerializer::class)
value class Money(val shillings: Long) : Comparable<Money> {

    override fun compareTo(other: Money): Int = shillings.compareTo(other.shillings)

    /**
     * Long arithmetic wraps silently on overflow in plus, minus and times.
     */
    operator fun plus(other: Money): Money = Money(shillings + other.shillings)

    operator fun minus(other: Money): Money = Money(shillings - other.shillings)

    /**
     * Scales by a quantity, e.g. Money(250) * 3 = Money(750).
     */
    operator fun times(count: Int): Money = Money(shillings * count)

    /**
     * Clamps from below, e.g. Money(-40).coerceAtLeast(ZERO) gives ZERO.
     */
    fun coerceAtLeast(minimum: Money): Money = Money(shillings.coerceAtLeast(minimum.shillings))

    companion object {
        val ZERO = Money(0L)
    }
}
