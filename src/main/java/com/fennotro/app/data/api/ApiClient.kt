package com.fennotro.app.data.api

import com.fennotro.app.data.SessionStore
import com.fennotro.app.data.e2e.E2EInterceptor
import com.fennotro.app.util.ErrorReporter

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    const val BASE_URL = "https://chat-backend.example/"
    const val WS_URL = "wss://chat-backend.example/ws/inbox"

    private lateinit var _sessionStore: SessionStore

    /**
     * Must be called before httpClient or api is first used, or the lazy init throws on the
     * uninitialized session store.
     */
    fun init(sessionStore: SessionStore) { _sessionStore = sessionStore }

    // Cliente OkHttp compartilhado
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val token = _sessionStore.getToken()
                // The session token is sent as the "sid" cookie; without a token the request goes
                // out unchanged.
                val request = if (token != null) {
                    chain.request().newBuilder()
                        .addHeader("Cookie", "sid=$token")
                        .build()
                } else chain.request()
                chain.proceed(request)
            }
            .addInterceptor { chain ->
                // Reporta erros 5xx do servidor
                val req = chain.request()
                val resp = chain.proceed(req)
                if (resp.code >= 500) {
                    // Numeric path segments collapse to ":id", so "/api/chats/42/messages" is
                    // reported as "/api/chats/:id/messages".
                    val endpoint = req.url.encodedPath.replace(Regex("/\\d+(?=/|$)"), "/:id")
                    // Não reporta o endpoint de errors para evitar loop
                    if (endpoint != "/api/errors") {
                        ErrorReporter.report(
                            source = "http",
                            message = "HTTP ${resp.code} em ${req.method} $endpoint"
                        )
                    }
                }
                resp
            }
            .addInterceptor(E2EInterceptor(_sessionStore))
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.NONE })
            .dns(Ipv4FirstDns)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
    }

    // Cliente com timeouts curtos
    val quickClient: OkHttpClient by lazy {
        // Shares the interceptors and connection pool of httpClient; only timeouts differ, with a
        // 4 s cap on the whole call.
        httpClient.newBuilder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .callTimeout(4, TimeUnit.SECONDS)
            .build()
    }

    val api: FennotroApi by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(FennotroApi::class.java)
    }

    /**
     * Returns the shared instance, not a new client.
     */
    fun newOkHttpClient(): OkHttpClient = httpClient
}
