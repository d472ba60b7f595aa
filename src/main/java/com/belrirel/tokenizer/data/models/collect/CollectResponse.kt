/*
 * Tokenize reply body, carrying the token issued for the sent value.
 */
package com.belrirel.tokenizer.data.models.collect

import com.google.gson.annotations.SerializedName

internal data class CollectResponse(
    @SerializedName("token")
    val token: String
)
