package com.fennotro.app.util

import androidx.compose.runtime.compositionLocalOf

// pt-BR is the default when no strings are provided
val LocalStrings = compositionLocalOf { AppStrings.ptBr }
