package com.brateza.timestableroadtrip.core

import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor

/**
 * Lenient [Op] codec: an op that fails to decode becomes [Op.mul] instead of failing the whole
 * decode.
 */
object LenientOpSerializer : LenientSerializer<Op>(
    Op.serializer(),
    { Op.mul },
    PrimitiveSerialDescriptor("LenientOp", PrimitiveKind.STRING),
)
