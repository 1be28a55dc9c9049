package com.fennotro.app.data.api

import com.fennotro.app.data.SessionStore
import com.fennotro.app.data.e2e.E2E
import com.fennotro.app.data.e2e.E2EInterceptor
import com.fennotro.app.util.ErrorReporter

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    /**
     * Every server address is made here. The system property "fennotro.server" (for example
     * "http://127.0.0.1:8080/") points the app at a server on this machine; unset, each address
     * keeps its own host.
     */
    fun serverUrl(url: String): String {
        val server = System.getProperty("fennotro.server")?.trimEnd('/') ?: return url
        val origin = if (url.startsWith("ws")) server.replaceFirst("http", "ws") else server
        return origin + url.substringAfter("://").dropWhile { it != '/' }
    }

    val BASE_URL get() = serverUrl("https://chat-backend.example/")
    val WS_URL get() = serverUrl("wss://chat-backend.example/ws/inbox")

    private lateinit var _sessionStore: SessionStore

    /**
     * Must be called before httpClient or api is first used, or the lazy init throws on the
     * uninitialized session store.
     */
    fun init(sessionStore: SessionStore) { _sessionStore = sessionStore }

    // Cliente OkHttp compartilhado
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            // The server-address setting is applied to each request as it goes out.
            .addInterceptor { chain ->
                val req = chain.request()
                chain.proceed(req.newBuilder().url(serverUrl(req.url.toString())).build())
            }
            .addInterceptor { chain ->
                val token = _sessionStore.token
                // A new session publishes this device's E2E key before its first call.
                if (token != null) E2E.ensurePublished()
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
                            kind = "http",
                            title = "HTTP ${resp.code} em ${req.method} $endpoint"
                        )
                    }
                }
                resp
            }
            .addInterceptor { chain -> E2EInterceptor(_sessionStore).intercept(chain) }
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
    fun sharedOkHttpClient(): OkHttpClient = httpClient
}
