package com.galvevan.mobile.player

/**
 * Tiny EBML cursor over an in-memory window. Parses the variable-length
 * element IDs and sizes that the MKV container is built from.
 */
internal class Buf(val data: ByteArray, var pos: Int = 0) {
    /**
     * Callers check this before every read; u8 itself does no bounds check.
     */
    val remaining: Int get() = data.size - pos

    private fun u8(): Int = data[pos++].toInt() and 0xFF

    /** Read an EBML element ID (marker bits kept) as an unsigned Long. -1 on failure. */
    fun readId(): Long {
        if (remaining < 1) return -1L
        val first = data[pos].toInt() and 0xFF
        if (first == 0) return -1L
        // Leading zeros within the first byte give the ID length in bytes.
        val len = Integer.numberOfLeadingZeros(first) - 23
        // IDs longer than 4 bytes are rejected, and pos is left unmoved on this failure.
        if (len !in 1..4 || remaining < len) return -1L
        var v = 0L
        for (i in 0 until len) v = (v shl 8) or u8().toLong()
        return v
    }

    /** Read an EBML vint size (marker bit stripped). Returns -1 on failure. */
    fun readSize(): Long {
        if (remaining < 1) return -1L
        val first = data[pos].toInt() and 0xFF
        if (first == 0) return -1L
        val len = Integer.numberOfLeadingZeros(first) - 23
        if (len !in 1..8 || remaining < len) return -1L
        // Masking with 0xFF ushr len strips the length marker, so 0x81 (len 1) gives value 1 and
        // 0x40 0x02 (len 2) gives 2.
        var v = (first and (0xFF ushr (len))).toLong()
        pos++
        repeat(len - 1) { v = (v shl 8) or u8().toLong() }
        // All value bits set means "unknown size".
        return if (v == (1L shl (7 * len)) - 1) -1L else v
    }

    /** Read an unsigned big-endian integer of [len] bytes. -1 on failure. */
    fun readUInt(len: Int): Long {
        // Failure leaves pos unmoved.
        if (len <= 0 || len > 8 || remaining < len) return -1L
        var v = 0L
        repeat(len) { v = (v shl 8) or u8().toLong() }
        return v
    }
}
