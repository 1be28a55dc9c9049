/*
 * Supplies a fixed hide button label as a stored composable lambda.
 */
package com.fennotro.app.ui.chats

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val HideButtonText: @Composable RowScope.() -> Unit = { Text("Ocultar") }
