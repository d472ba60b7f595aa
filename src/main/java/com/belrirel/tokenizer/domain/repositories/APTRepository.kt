package com.belrirel.tokenizer.domain.repositories

/**
 *  Domain layer repository which will define all the `contracts` or `protocols` to perform
 *  the collect and to reveal actions.
 */
internal interface APTRepository {

    /**
     *
     *  Collect secure data using API, if it's volatile or not.
     *
     *  @param accessToken: Token to get access to the API.
     *  @param value: Value to be securely collected.
     *  @param volatile: If token is volatile or not
     *
     */
    suspend fun tokenize(
        accessToken: String,
        value: String,
        volatile: Boolean
    ) : Any

    /**
     *
     *  Reveal the data using the API.
     *
     *  @param accessToken: Token to get access to the API.
     *  @param token: Token to be revealed.
     *
     */
    suspend fun reveal(
        accessToken: String,
        token: String
    ) : Any
}
