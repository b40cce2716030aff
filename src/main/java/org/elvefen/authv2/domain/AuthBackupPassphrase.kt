package org.elvefen.authv2.domain

/**
 * A local backup passphrase is 30 digits. It is often typed or pasted in groups ("12345 67890 ..."),
 * so everything but the digits is dropped, and input beyond 30 digits is cut off.
 */
internal object AuthBackupPassphrase {
    const val LENGTH = 30

    fun normalize(value: String): String = value.filter(Char::isDigit).take(LENGTH)
}
