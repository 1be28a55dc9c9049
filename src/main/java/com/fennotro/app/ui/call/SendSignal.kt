package com.fennotro.app.ui.call

import com.google.gson.JsonObject

// Bloco padrão do sinal: não adiciona nenhum campo.
private fun sendSignal(@Suppress("UNUSED_PARAMETER") payload: JsonObject): Unit = Unit
