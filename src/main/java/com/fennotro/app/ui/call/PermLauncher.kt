package com.fennotro.app.ui.call

// O resultado do pedido de permissões é ignorado.
internal fun permLauncher(@Suppress("UNUSED_PARAMETER") perms: Map<String, Boolean>): Unit = Unit
