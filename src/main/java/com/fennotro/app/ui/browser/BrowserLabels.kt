/*
 * Holds reusable composable lambdas for the browser screen's fixed Portuguese labels and icons,
 * kept as values so callers can pass them directly into content slots. The lambdas with a RowScope
 * receiver fit row-based slots such as button bodies, and the plain ones fit icon or title slots.
 */
package com.fennotro.app.ui.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The content description lets screen readers announce the close action, so this icon is not
 * decorative.
 */
internal val CloseIconContent: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        "Fechar",
        tint = Color.White,
    )
}

/**
 * The icon's description is null because the text beside it already names the action, and the 6dp
 * spacer separates the two inside the row.
 */
internal val ReportLinkButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Flag, null, modifier = Modifier.size(16.dp), tint = Muted)
    Spacer(Modifier.width(6.dp))
    Text("Denunciar", color = Muted, fontSize = 13.sp)
}

/**
 * No color is set, so the text takes the enclosing content color, unlike the other labels here.
 */
internal val BackToAppLabel: @Composable RowScope.() -> Unit = {
    Text(
        "Voltar para o Fennotro",
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/**
 * Drawn in Danger while GoBackLabel uses Muted, so the two choices differ in color.
 */
internal val OpenAnywayLabel: @Composable RowScope.() -> Unit = {
    Text("Abrir mesmo assim", color = Danger, fontSize = 13.sp)
}

internal val GoBackLabel: @Composable RowScope.() -> Unit = {
    Text("Voltar", color = Muted, fontSize = 13.sp)
}

/**
 * No font size is set, so the surrounding text style decides it.
 */
internal val ReportSendLabel: @Composable RowScope.() -> Unit = {
    Text("Enviar denúncia", color = Danger)
}

internal val ReportCancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancelar", color = Muted)
}

internal val ReportLinkTitle: @Composable () -> Unit = {
    Text("Denunciar link", color = Color.White)
}

/** Same close icon as CloseIconContent. */
internal val SecondCloseIconContent: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        "Fechar",
        tint = Color.White,
    )
}

/**
 * The description announces the overflow action, and the white tint matches the close icons.
 */
internal val MoreOptionsIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.MoreVert,
        "Mais opções",
        tint = Color.White,
    )
}
