package com.belrirel.tokenizer.data.repositories

import com.belrirel.tokenizer.data.models.ErrorResponse
import com.google.gson.reflect.TypeToken

/**
 * Type token used when deserializing error bodies into an ErrorResponse.
 */
internal class ErrorResponseTypeToken : TypeToken<ErrorResponse>()
