/*
 * Declares the storage contract for gift payment records, keyed by the same localId that
 * GiftPaymentState carries. Writes go through upsert and remove, which declare I/O, keystore and
 * cipher exceptions. read declares none and hands its outcome back as a GiftPaymentStoreReadResult
 * value.
 */
package org.elvefen.payment.v2.gift

import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.UnrecoverableEntryException
import java.security.cert.CertificateException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

interface GiftPaymentStore {
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun upsert(record: GiftPaymentRecord)
    fun read(): GiftPaymentStoreReadResult
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        NoSuchProviderException::class,
        UnrecoverableEntryException::class,
        CertificateException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    /**
     * Removal is by localId alone, unlike upsert, which takes a whole record.
     */
    fun remove(localId: String)
}
