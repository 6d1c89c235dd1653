/*
 * Checks the ply line, then walks the header. format picks the body encoding, and element vertex
 * sets the record count. Only properties declared under the vertex element are collected, each
 * mapped through TYPES to a type letter and byte size for cloud. Properties of other elements,
 * such as a face list, are passed over.
 */
package com.lanredor.parser

import java.io.InputStream
import kotlin.math.roundToInt

/** Reads x, y, z and red, green, blue of PLY's vertex element, ascii or binary. */
object PlyParser {
    /** Type names to a PCD TYPE letter and size. */
    private val TYPES = ("char I1 int8 I1 uchar U1 uint8 U1 short I2 int16 I2 ushort U2 uint16 U2 int I4 int32 I4 " +
        "uint U4 uint32 U4 float F4 float32 F4 double F8 float64 F8").split(" ").chunked(2).associate { it[0] to it[1] }

    fun parse(input: InputStream): PointCloud? {
        if (input.headerLine() != "ply") return null
        var format: String? = null
        var n = 0
        var element = ""
        val names = ArrayList<String>()
        val types = ArrayList<String>()
        while (true) {
            val words = (input.headerLine() ?: return null).split(WHITESPACE)
            when (words[0]) {
                "format" -> format = words[1]
                "element" -> element = words[1].also { if (it == "vertex") n = words[2].toInt() }
                "property" -> if (element == "vertex") {
                    // A vertex property whose type is missing from TYPES, such as a list, makes
                    // the whole file unreadable.
                    types += TYPES[words[1]] ?: return null
                    names += words[2]
                }
                "end_header" -> break
            }
        }
        val colours = listOf("red", "green", "blue").map { names.indexOf(it) }
        // Float colours are scaled by 255 and integer ones are taken as they are, then clamped: a
        // float 0.5 becomes 128.
        return input.cloud(n, names, types.map { it[0] }, types.map { it[1].digitToInt() }, format, if (-1 in colours) null else { v ->
            colours.fold(0) { acc, i -> acc shl 8 or (v[i] * if (types[i][0] == 'F') 255 else 1).roundToInt().coerceIn(0, 255) }
        })
    }
}
