/*
 * Declares Retrofit POST endpoints that tokenize a value and reveal a token. Each sends the given
 * accessToken unchanged as the Authorization header.
 */
package com.belrirel.tokenizer.data

import com.belrirel.tokenizer.data.models.collect.CollectRequest
import com.belrirel.tokenizer.data.models.collect.CollectResponse
import com.belrirel.tokenizer.data.models.reveal.RevealRequest
import com.belrirel.tokenizer.data.models.reveal.RevealResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

internal interface ApiClient {
    /**
     * Returning Response means non-2xx replies do not throw, so callers must check the status and
     * the error body.
     */
    @POST("v1/token")
    suspend fun tokenize(
        @Header("Authorization") accessToken: String, 
        @Body body: CollectRequest
    ): Response<CollectResponse>

    @POST("v1/token/reveal")
    suspend fun reveal(
        @Header("Authorization") accessToken: String, 
        @Body body: RevealRequest
    ): Response<RevealResponse>
}
