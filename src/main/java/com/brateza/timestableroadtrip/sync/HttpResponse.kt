/*
 * Carries the status code and body text that Http.send returns.
 */
package com.brateza.timestableroadtrip.sync

data class HttpResponse(val code: Int, val body: String)
