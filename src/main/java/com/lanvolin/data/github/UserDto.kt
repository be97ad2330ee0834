/*
 * Serializable user record with only a login, which decoding requires to be present.
 */
package com.lanvolin.data.github

import kotlinx.serialization.Serializable

@Serializable
data class UserDto(val login: String)
