/*
 * Decoded login result: access token, user and organization data, all required because none has a
 * default.
 */
package com.example.onetappos.data.model

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val accessToken: String,
    val data: LoggedInUserDto,
    val organizationData: OrganizationDataDto
)
