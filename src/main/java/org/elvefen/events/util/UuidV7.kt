/*
 * Builds a UUID version 7 string: a 48-bit millisecond timestamp, the version nibble, and 74
 * random bits from SecureRandom.
 */
package org.elvefen.events.util

import java.security.SecureRandom
import java.util.UUID

internal object UuidV7 {

    private val random = SecureRandom()

    fun generate(): String {
        val timestampMs = System.currentTimeMillis()
        val randomBytes = ByteArray(10)
        random.nextBytes(randomBytes)

        // The timestamp fills bits 16–63 of the high word, the version sits in bits 12–15, and 12
        // random bits fill bits 0–11.
        var msb = (timestampMs and 0xFFFF_FFFF_FFFFL) shl 16
        // version 7
        msb = msb or 0x7000L

        val randA = ((randomBytes[0].toLong() and 0x0FL) shl 8) or
            (randomBytes[1].toLong() and 0xFFL)
        msb = msb or randA

        // Long.MIN_VALUE sets bit 63 and the 0x3F mask leaves bit 62 clear, giving the "10"
        // variant; 6 plus 7×8 random bits fill the remaining 62.
        var lsb = Long.MIN_VALUE or ((randomBytes[2].toLong() and 0x3FL) shl 56)
        for (i in 3..9) {
            lsb = lsb or ((randomBytes[i].toLong() and 0xFFL) shl ((9 - i) * 8))
        }

        return UUID(msb, lsb).toString()
    }
}
