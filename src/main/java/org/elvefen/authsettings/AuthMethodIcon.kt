package org.elvefen.authsettings

/** Icon for an authentication method. */
enum class AuthMethodIcon { PASSKEY, GOOGLE }
