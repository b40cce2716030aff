package org.elvefen.authv2.data

/**
 * No key is taken, so read, write and clear address one record.
 */
interface AuthV2BootstrapStore {
    fun read(): AuthV2BootstrapReadResult
    fun write(record: AuthV2BootstrapRecord)
    fun clear()
}
