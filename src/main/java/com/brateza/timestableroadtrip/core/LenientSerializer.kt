package com.brateza.timestableroadtrip.core

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder

/**
 * A wrapper that applies lenient decoding to a value type, falling back to a default instance if
 * JSON parsing fails.
 *
 * @param T The type being serialized/deserialized
 * @param inner The serializer for the actual JSON structure
 * @param fallback Factory for the default value on parse failure
 */
open class LenientSerializer<T>(
    private val inner: KSerializer<T>,
    private val fallback: () -> T,
    override val descriptor: SerialDescriptor = inner.descriptor,
) : KSerializer<T> {
    override fun serialize(encoder: Encoder, value: T) {
        encoder.encodeSerializableValue(inner, value)
    }

    override fun deserialize(decoder: Decoder): T {
        // Other formats get no fallback, so errors from inner propagate.
        if (decoder !is kotlinx.serialization.json.JsonDecoder) {
            // Non-JSON formats — just delegate
            return decoder.decodeSerializableValue(inner)
        }
        // Lenient JSON decoding: any failure yields the fallback value
        val element = decoder.decodeJsonElement()
        // The element is read before the try, so a well-formed but mismatched value is consumed
        // and replaced by fallback() while the enclosing object keeps decoding. Malformed JSON
        // text still throws.
        return try {
            decoder.json.decodeFromJsonElement(inner, element)
        } catch (_: Exception) {
            fallback()
        }
    }
}
