/*
 * Provides an empty story-opened callback for callers that need no action.
 */
package com.fennotro.app.ui.main

internal val noOpOnStoryOpened: () -> Unit = {}
