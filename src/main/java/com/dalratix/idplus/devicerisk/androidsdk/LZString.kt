/*
 * Compresses text with the LZ-String scheme and returns Base64 text. compress builds an LZW
 * dictionary as it reads, writes each code at a width that grows as the dictionary fills, and
 * packs the bits into 6-bit groups mapped through the Base64 alphabet. compressToBase64 then pads
 * the result with '='.
 */
package com.dalratix.idplus.devicerisk.androidsdk

/**
 * The LZ-String compression, in its Base64 output form.
 */
object LZString {
    private const val KEY_BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/="

    fun compressToBase64(input: String?): String {
        if (input == null) return ""
        val result = compress(input, 6) { KEY_BASE64[it] }
        // Pads to a length divisible by four: 6 characters get two '=', and 8 get none.
        return result + "=".repeat((4 - result.length % 4) % 4)
    }

    private fun compress(uncompressed: String, bitsPerChar: Int, charFor: (Int) -> Char): String {
        val dictionary = HashMap<String, Int>()
        val dictionaryToCreate = HashSet<String>()
        val data = StringBuilder()
        var w = ""
        var enlargeIn = 2
        // Codes 0, 1 and 2 mark an 8-bit literal, a 16-bit literal and the end, so dictionary
        // codes start at 3.
        var dictSize = 3
        var numBits = 2
        var dataVal = 0
        var dataPosition = 0

        // Writes the low `bits` bits of value, least significant first.
        fun writeBits(bits: Int, value: Int) {
            var v = value
            repeat(bits) {
                // Bits enter at the low end and shift up, so the first bit written ends up highest
                // in the emitted character.
                dataVal = (dataVal shl 1) or (v and 1)
                if (dataPosition == bitsPerChar - 1) {
                    dataPosition = 0
                    data.append(charFor(dataVal))
                    dataVal = 0
                } else {
                    dataPosition++
                }
                v = v shr 1
            }
        }

        fun countDown() {
            enlargeIn--
            if (enlargeIn == 0) {
                // The width grows once the codes at the current width run out: from 2 bits with
                // enlargeIn 2, two countdowns give 3 bits with enlargeIn 4.
                enlargeIn = 1 shl numBits
                numBits++
            }
        }

        fun writeW() {
            if (dictionaryToCreate.contains(w)) {
                val code = w[0].code
                if (code < 256) {
                    writeBits(numBits, 0)
                    writeBits(8, code)
                } else {
                    writeBits(numBits, 1)
                    writeBits(16, code)
                }
                // A literal also adds a dictionary entry, hence the second countDown below.
                countDown()
                dictionaryToCreate.remove(w)
            } else {
                writeBits(numBits, dictionary.getValue(w))
            }
            countDown()
        }

        for (c in uncompressed) {
            val cs = c.toString()
            if (!dictionary.containsKey(cs)) {
                dictionary[cs] = dictSize++
                dictionaryToCreate.add(cs)
            }
            val wc = w + cs
            // LZW: w grows while w+c is known; otherwise w is written, w+c takes the next code,
            // and matching restarts at c.
            if (dictionary.containsKey(wc)) {
                w = wc
            } else {
                writeW()
                dictionary[wc] = dictSize++
                w = cs
            }
        }
        if (w.isNotEmpty()) writeW()
        // The end marker, then zero bits that fill the last 6-bit group.
        writeBits(numBits, 2)
        while (true) {
            dataVal = dataVal shl 1
            if (dataPosition == bitsPerChar - 1) {
                data.append(charFor(dataVal))
                break
            }
            dataPosition++
        }
        return data.toString()
    }
}
