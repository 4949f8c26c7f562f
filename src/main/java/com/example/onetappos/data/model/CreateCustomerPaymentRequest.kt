/*
 * Serializable payment request that links a Money amount to customer, agent and organization IDs.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class CreateCustomerPaymentRequest(
    @Serializable(with = MoneySerializer::class)
    val amount: Money,
    val reference: String? = null,
    val customerId: String,
    val agentId: String,
    val organizationId: String
)
