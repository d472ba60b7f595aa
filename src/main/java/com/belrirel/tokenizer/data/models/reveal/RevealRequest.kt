/*
 * Reveal request body, carrying the token whose value is asked for.
 */
package com.belrirel.tokenizer.data.models.reveal

import com.google.gson.annotations.SerializedName

internal data class RevealRequest(
    @SerializedName("token")
    val token: String
)
