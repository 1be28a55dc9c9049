/*
 * Holds a single Int field named with, a legal identifier because with is an ordinary stdlib
 * function, not a keyword.
 */
package com.fennotro.app.data.api

data class MarkReadRequest(val with: Int)
