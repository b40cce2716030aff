package org.elvefen.authv2.data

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
import org.elvefen.authv2.domain.OtpProviderKind

/**
 * Boundary for the device-local, per-local-id pre-linking premium journal, protected with device-local key material.
 *
 * Unreadable journal contents are reported explicitly by [read] instead of being mistaken for an empty store.
 */
interface PreAuthPremiumPurchaseStore {
    /**
     * Returns Unreadable when stored contents exist but cannot be read, and Empty only when
     * nothing is stored. Callers must not treat Unreadable as no records.
     */
    fun read(): PreAuthPremiumStoreReadResult

    /**
     * Appends or replaces the snapshot whose [PreAuthPremiumPurchaseRecord.localId] matches [record].
     */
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
     * Keyed by localId. A second record with the same localId replaces the first instead of adding
     * a duplicate. Keystore, cipher and I/O failures reach the caller.
     */
    fun upsert(record: PreAuthPremiumPurchaseRecord)

    /**
     * Replaces the snapshot identified by [replacedLocalId] with [record], including its new local identifier.
     */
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
     * Lets a snapshot take a new localId in one call, dropping the entry under replacedLocalId
     * rather than leaving both.
     */
    fun replace(replacedLocalId: String, record: PreAuthPremiumPurchaseRecord)

    /**
     * Removes the snapshot for [localId].
     */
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
     * Removes only the snapshot for this localId. It throws the same key and cipher errors as a
     * write.
     */
    fun remove(localId: String)
}

/**
 * Default provider for records that carry no provider id: the SMS stable id.
 */
internal val LEGACY_PREMIUM_OTP_PROVIDER_ID: String = OtpProviderKind.SMS.stableId

/**
 * Every known provider's stable id, used to check stored provider ids.
 */
internal val SUPPORTED_PREMIUM_OTP_PROVIDER_IDS: Set<String> = OtpProviderKind.entries.map { it.stableId }.toSet()
