package interceptors

import okhttp3.Interceptor
import okhttp3.Response

/**
 * First interceptor of the vault client. The access token travels in each call's own
 * Authorization header (see ApiClient), so every request is passed on with it as it is.
 */
internal class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
