/*
 * Reveal reply body, carrying the value returned for the sent token.
 */
package com.belrirel.tokenizer.data.models.reveal

import com.google.gson.annotations.SerializedName

internal data class RevealResponse(
    @SerializedName("value")
    val value: String
)
