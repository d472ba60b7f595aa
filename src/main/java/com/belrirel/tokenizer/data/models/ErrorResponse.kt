/*
 * Holds an error reply body. Gson maps each snake_case JSON key to a nullable field and leaves
 * absent keys null.
 */
package com.belrirel.tokenizer.data.models

import com.google.gson.annotations.SerializedName

internal data class ErrorResponse (
    @SerializedName("error")
    val error: String?,
    @SerializedName("description")
    val description: String?,
    @SerializedName("message")
    val message: String?,
    @SerializedName("internal_term")
    val internalTerm: String?,
)
