/*
 * Describes one request for Http.send; headers default empty, body null.
 */
package com.brateza.timestableroadtrip.sync

data class HttpRequest(
    val method: String,
    val url: String,
    val headers: Map<String, String> = emptyMap(),
    val body: String? = null,
)
