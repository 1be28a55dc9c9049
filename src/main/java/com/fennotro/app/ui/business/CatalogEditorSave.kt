/*
 * Saves the editor form as a new or updated catalog item. Text fields become plain-text form
 * parts, and a picked image becomes an extra part. A returned catalog is handed to onDone, and
 * failures are shown as toasts. The saving flag is cleared both on the blank-title return and
 * after the request.
 */
package com.fennotro.app.ui.business

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.fennotro.app.data.api.ApiClient
import com.fennotro.app.data.api.CatalogItem
import com.fennotro.app.data.api.CatalogResponse

import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.HttpException

suspend fun catalogEditorSave(
    item: CatalogItem?,
    toast: (String) -> Unit,
    onDone: (List<CatalogItem>) -> Unit,
    imageState: MutableState<Uri?>,
    context: Context,
    titleState: MutableState<String>,
    priceState: MutableState<String>,
    descState: MutableState<String>,
    linkState: MutableState<String>,
    savingState: MutableState<Boolean>,
) {
    // Typed as a function so the same blank-to-null conversion covers the title and each optional
    // field below.
    val toRequestBody: (String) -> RequestBody? = TextToRequestBody
    val title = toRequestBody(catalogEditorTitle(titleState))
    // A blank title stops the save before any request. The click handler already set savingState
    // to true, so it is reset here; otherwise the label would stay on "Salvando…".
    if (title == null) {
        toast("Informe o título")
        setCatalogEditorSaving(savingState, false)
        return
    }
    val uri = catalogEditorImage(imageState)
    // With no picked image the part is null, so the request carries no image.
    val image = if (uri == null) null else catalogEditorImagePart(context, uri)
    val periodicCatalog: CatalogResponse? = try {
        val response = ApiClient.api
        // A null item means a create call; otherwise item.id picks the entry to update. Blank
        // price, description or link values are sent as null parts.
        if (item == null) response.addCatalogItem(
            title,
            toRequestBody(catalogEditorPrice(priceState)),
            toRequestBody(catalogEditorDesc(descState)),
            toRequestBody(catalogEditorLink(linkState)),
            image,
        ) else response.updateCatalogItem(
            item.id,
            title,
            toRequestBody(catalogEditorPrice(priceState)),
            toRequestBody(catalogEditorDesc(descState)),
            toRequestBody(catalogEditorLink(linkState)),
            image,
        )
    } catch (e: HttpException) {
        val message = try {
            // A missing, non-JSON or blank error falls back to "Erro ao salvar".
            JSONObject((e.response()?.errorBody()?.string() ?: "")).optString("error").ifBlank { "Erro ao salvar" }
        } catch (_: Exception) {
            "Erro ao salvar"
        }
        toast(message)
        null
    } catch (_: Exception) {
        // Any failure other than an HTTP error response, such as a network error, is reported as a
        // lost connection.
        toast("Sem conexão. Tente de novo.")
        null
    }
    // Runs after success and after either failure, and before onDone, so the flag drops even when
    // no catalog comes back.
    setCatalogEditorSaving(savingState, false)
    periodicCatalog?.catalog?.let(onDone)
}
