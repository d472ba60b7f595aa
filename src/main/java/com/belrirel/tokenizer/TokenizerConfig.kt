/*
 * Builds the repository that TokenRevealer.reveal uses, putting an OkHttp client with
 * AuthInterceptor behind a Retrofit instance with a Gson converter. init must run before reveal,
 * which checks isInitialized. Calling init again replaces the repository.
 */
package com.belrirel.tokenizer

import interceptors.AuthInterceptor

import com.belrirel.tokenizer.data.ApiClient
import com.belrirel.tokenizer.domain.models.Environment
import com.belrirel.tokenizer.domain.repositories.APTRepository

import repository.TokenRepositoryImpl

import java.util.concurrent.TimeUnit

import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object TokenizerConfig {

    internal lateinit var dataRepository: APTRepository

    fun isInitialized() = ::dataRepository.isInitialized

    fun init(
        environment: Environment,
        seeLogs: Boolean = false,
        timeout: Long = 60L
    ) {
        val interceptor = AuthInterceptor()
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }
        // When the tokenizer.vaultUrl system property is set, it overrides the URL chosen by
        // environment.
        val url = System.getProperty("tokenizer.vaultUrl") ?: when (environment) {
            Environment.Production -> "https://api.vault.example/public/"
            Environment.Sandbox -> "https://api-sandbox.vault.example/public/"
        }

        val okHttpClientBuilder = OkHttpClient().newBuilder().apply {
            addInterceptor(interceptor)
            // Body logging runs only when seeLogs is true; because it is added after
            // AuthInterceptor, it sees each request as that interceptor passes it on.
            if (seeLogs) addInterceptor(loggingInterceptor)
            // The same timeout, in seconds, applies to read, connect and write; the default is 60.
            readTimeout(timeout, TimeUnit.SECONDS)
            connectTimeout(timeout, TimeUnit.SECONDS)
            writeTimeout(timeout, TimeUnit.SECONDS)
        }

        // The dispatcher allows only one asynchronous request in flight at a time, so further
        // enqueued calls wait their turn.
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClientBuilder
                .dispatcher(
                    Dispatcher().apply { maxRequests = 1 }
                )
                .build())
            .build()

        dataRepository = TokenRepositoryImpl(retrofit.create(ApiClient::class.java))
    }
}
