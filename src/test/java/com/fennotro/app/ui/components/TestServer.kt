package com.fennotro.app.ui.components

import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.fennotro.app.MainApp
import com.fennotro.app.data.api.ApiClient
import com.fennotro.stub.server.FennotroStubServer
import kotlinx.coroutines.runBlocking

/** Accounts on the stand-in server; [act] makes the app act as one of them. */
internal object TestServer {
    class Account(val id: Int, val name: String, val token: String)

    private val app get() = ApplicationProvider.getApplicationContext<MainApp>()

    fun use() { System.setProperty("fennotro.server", FennotroStubServer.shared().baseUrl()) }

    fun account(name: String, type: String = "personal", cnpj: String = ""): Account = runBlocking {
        val email = "u${System.nanoTime()}@exemplo.com"
        val token = ApiClient.api.register(name, "", email, "segredo1", "true", type, "1990-05-01", cnpj).token!!
        app.sessionStore.saveToken(token)
        Account(ApiClient.api.getMe().user!!.id, name, token)
    }

    fun act(a: Account) = app.sessionStore.saveToken(a.token)
}

/** Answers every picker or permission request at once with what [answer] gives, as the system would. */
@Composable
internal fun WithResults(answer: (ActivityResultContract<*, *>, Any?) -> Any?, content: @Composable () -> Unit) {
    val owner = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, answer(contract, input))
            }
        }
    }
    CompositionLocalProvider(LocalActivityResultRegistryOwner provides owner, content = content)
}
