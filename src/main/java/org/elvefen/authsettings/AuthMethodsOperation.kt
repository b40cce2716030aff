package org.elvefen.authsettings

/** An operation on the account's authentication methods. */
enum class AuthMethodsOperation { ADD_PASSKEY, DELETE_PASSKEY, RENAME_PASSKEY, LINK_GOOGLE, UNLINK_GOOGLE, RECONCILE }
