package com.lanredor.parser

import java.io.InputStream
import kotlin.math.roundToInt

/** Reads the `v x y z [r g b]` lines of OBJ. */
object ObjParser {
    fun parse(input: InputStream): PointCloud? {
        val v = input.bufferedReader().readLines().map { it.trim().split(WHITESPACE) }.filter { it[0] == "v" && it.size >= 4 }
        if (v.isEmpty()) return null
        return PointCloud(FloatArray(v.size * 3) { v[it / 3][1 + it % 3].toFloat() }, if (v.any { it.size < 7 }) null else
            IntArray(v.size) { p -> (4..6).fold(0) { acc, i -> acc shl 8 or (v[p][i].toFloat() * 255).roundToInt().coerceIn(0, 255) } })
    }
}
