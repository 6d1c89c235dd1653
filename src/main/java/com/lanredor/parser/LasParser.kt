package com.lanredor.parser

import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reads LAS: X, Y, Z with scale and offset, and RGB where the point format has it. */
object LasParser {
    /** Offset of RGB in a record, by point format. */
    private val RGB_AT = mapOf(2 to 20, 3 to 28, 5 to 28, 7 to 30, 8 to 30, 10 to 30)

    fun parse(input: InputStream): PointCloud? {
        val buf = ByteBuffer.wrap(input.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        if (buf.capacity() < 227 || String(buf.array(), 0, 4) != "LASF") return null
        val start = buf.getInt(96)
        val length = buf.getShort(105).toInt() and 0xFFFF
        val n = buf.getInt(107)
        if (buf.capacity() < start + n.toLong() * length) return null
        val xyz = FloatArray(n * 3) {
            (buf.getInt(start + it / 3 * length + it % 3 * 4) * buf.getDouble(131 + it % 3 * 8) + buf.getDouble(155 + it % 3 * 8)).toFloat()
        }
        val at = RGB_AT[buf.get(104).toInt()] ?: return PointCloud(xyz)
        return PointCloud(xyz, IntArray(n) { p ->
            (0..2).fold(0) { acc, k -> acc shl 8 or (buf.getShort(start + p * length + at + k * 2).toInt() and 0xFFFF shr 8) }
        })
    }
}
