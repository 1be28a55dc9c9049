/*
 * Renders `PeerProfileSheet` for another account on the test server and drives it by tapping
 * labelled nodes. The profile data is set up first through `ApiClient` while the peer's account is
 * current; a second account is then created, and the sheet is viewed from it. Blocking and
 * unblocking each need the sheet's button followed by a confirm in the alert, and the result is
 * checked against the server's block list, not the UI. A second test pays for a business plan and
 * adds a catalog item, then checks the sheet's business section.
 */
package com.fennotro.app.ui.components

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.fennotro.app.MainThreadTestDispatcher
import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.CheckoutRequest
import com.fennotro.app.data.api.UpdateProfileRequest
import com.fennotro.stub.server.FennotroStubServer
import kotlinx.coroutines.runBlocking
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A peer's profile sheet: info, block and unblock after a confirm, open chat, business section. */
@RunWith(RobolectricTestRunner::class)
class PeerProfileSheetTest {
    @get:Rule val compose = createComposeRule(MainThreadTestDispatcher())

    @Before fun server() = TestServer.use()

    /**
     * Waits up to 15 s, since the sheet loads the profile from the server before it shows the
     * text.
     */
    private fun waitText(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Reads the server's block list directly; a missing list counts as empty.
     */
    private fun blocked(id: Int) = runBlocking { ApiClient.api.getBlocks().blocked.orEmpty().any { it.id == id } }
    /** The alert's button: the sheet is a dialog too, and the alert is the one opened last. */
    private fun confirm(label: String) = compose.onAllNodes(hasText(label) and hasClickAction() and hasAnyAncestor(isDialog())).onLast().performClick()

    @Test fun showsInfoBlocksAndUnblocksAndOpensChat() {
        val peer = TestServer.account("Bia Costa")
        // The bio is set while the peer is current. The next account call switches the viewer, so
        // the sheet shows someone else's profile.
        runBlocking { ApiClient.api.updateProfile(UpdateProfileRequest(display_name = "Bia Costa", bio = "Café e código")) }
        TestServer.account("Ana Souza")
        var opened: Triple<Int, String, String?>? = null
        compose.setContent { PeerProfileSheet(peer.id, onDismiss = {}, onOpenChat = { id, name, avatar -> opened = Triple(id, name, avatar) }) }
        waitText("Café e código")
        compose.onNodeWithText("Bia Costa").assertExists()

        // The button may sit below the visible part of the sheet, so the test scrolls to it first.
        // The click only opens the "Bloquear usuário" alert.
        compose.onNode(hasText("Bloquear") and hasClickAction()).performScrollTo().performClick()
        compose.onNodeWithText("Bloquear usuário").assertExists()
        confirm("Bloquear")
        // Waits on the server's block list, since the block takes effect only after the confirm.
        compose.waitUntil(10_000) { blocked(peer.id) }
        // After blocking, the button label changes to "Desbloquear".
        waitText("Desbloquear")
        compose.onNode(hasText("Desbloquear") and hasClickAction()).performScrollTo().performClick()
        confirm("Desbloquear")
        compose.waitUntil(10_000) { !blocked(peer.id) }

        compose.onNodeWithText("Mensagem").performScrollTo().performClick()
        // The avatar is null because the peer never set one.
        assertEquals(Triple(peer.id, "Bia Costa", null), opened)
    }

    @Test fun businessSectionShowsForBusinessAccounts() {
        val shop = TestServer.account("Doces da Lu", type = "business", cnpj = "12345678000199")
        runBlocking {
            // The checkout is marked paid on the stub server before the catalog item is added.
            // `!!` throws if the response has no order id.
            val order = ApiClient.api.checkout(CheckoutRequest("biz_basic_30", "pix")).order_id!!
            FennotroStubServer.shared().markPaid(order)
            // Only the item name is sent; every other part is null.
            ApiClient.api.addCatalogItem("Bolo de cenoura".toRequestBody(), null, null, null, null)
        }
        TestServer.account("Ana Souza")
        var asked: Int? = null
        compose.setContent { PeerProfileSheet(shop.id, onDismiss = {}, onOpenChat = { id, _, _ -> asked = id }) }
        waitText("Catálogo")
        compose.onNodeWithText("Receber novidades e promoções").assertExists()
        // Runs the node's click action directly, which opens the item and shows "Perguntar no
        // chat".
        compose.onNodeWithText("Bolo de cenoura").performSemanticsAction(SemanticsActions.OnClick)
        compose.onNodeWithText("Perguntar no chat").performClick()
        // Asking about an item opens a chat with the shop's id.
        assertEquals(shop.id, asked)
    }
}
