/*
 * Request body for tokenize, carrying the value and whether its token is volatile.
 */
package com.belrirel.tokenizer.data.models.collect

import com.google.gson.annotations.SerializedName

internal data class CollectRequest(
    @SerializedName("volatile")
    val volatile: Boolean,
    @SerializedName("value")
    val value: String
)
