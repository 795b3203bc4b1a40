package com.brateza.timestableroadtrip.sync

/** Thin HTTP seam: sends a request and returns its response. */
interface Http {
    /**
     * This suspends, so it must be called from a coroutine.
     */
    suspend fun send(request: HttpRequest): HttpResponse
}
