package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

/**
 * A Unix epoch in milliseconds. The value class keeps the raw millis a plain Long;
 * [EpochMillisSerializer] handles its wire form.
 */
@JvmInline
@Serializable(with = EpochMillisSerializer::class)
value class EpochMillis(val millis: Long)
