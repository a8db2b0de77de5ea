// Stand-in for LiteRT's Interpreter (its native library can't load on this JVM). No network runs:
// the model buffer is read as text, whitespace-separated numbers that fill output 0 in order;
// every other output value stays 0.
package org.tensorflow.lite

import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

class Interpreter(model: ByteBuffer, options: Options) {

    class Options {
        fun setNumThreads(numThreads: Int): Options = this
        fun setUseXNNPACK(useXNNPACK: Boolean): Options = this
    }

    private val values = StandardCharsets.US_ASCII.decode(model.duplicate())
        .split(Regex("\\s+")).filter { it.isNotEmpty() }.map { it.toFloat() }

    fun runForMultipleInputsOutputs(inputs: Array<out Any>, outputs: Map<Int, Any>) {
        @Suppress("UNCHECKED_CAST")
        val rows = (outputs.getValue(0) as Array<Array<FloatArray>>)[0]
        values.forEachIndexed { i, v -> rows[i / rows[0].size][i % rows[0].size] = v }
    }

    fun close() {}
}
