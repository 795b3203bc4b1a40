/*
 * Stores a String as a string primitive, upper-casing it both on write and on read; reading also
 * rejects text that UUID.fromString cannot parse, while writing does not check it.
 */
package com.brateza.timestableroadtrip.core

import java.util.UUID
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

// Serializes UUID strings in upper case, validating them on read.
object UuidStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("UUIDString", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: String) {
        encoder.encodeString(value.uppercase())
    }
    override fun deserialize(decoder: Decoder): String {
        val s = decoder.decodeString()
        // The parsed value is discarded; malformed text throws IllegalArgumentException and aborts
        // decoding.
        UUID.fromString(s)  // validate
        // Returns the input upper-cased, not the parsed UUID, whose toString would be lower-case.
        return s.uppercase()
    }
}
