package com.brateza.timestableroadtrip.core

import kotlinx.serialization.builtins.nullable

/**
 * Lenient nullable [GoogleLink]: a link that fails to decode becomes null.
 */
object LenientGoogleLinkSerializer : LenientSerializer<GoogleLink?>(
    GoogleLink.serializer().nullable,
    { null },
)
