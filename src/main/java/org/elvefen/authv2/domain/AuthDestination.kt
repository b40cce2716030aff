/*
 * Holds fourteen constants, each with a distinct route string equal to its own name in lowercase.
 * A new constant must supply its own route, because none is derived automatically.
 */
package org.elvefen.authv2.domain

/**
 * Auth flow destinations, each with its navigation route.
 */
enum class AuthDestination(val route: String) {
    WELCOME("welcome"),
    PERMISSIONS("permissions"),
    PHONE("phone"),
    COUNTRY_PICKER("country_picker"),
    OTP("otp"),
    ACCOUNT_BLOCKED("account_blocked"),
    BACKUP_SOURCE("backup_source"),
    BACKUP_DETAILS("backup_details"),
    BACKUP_PROGRESS("backup_progress"),
    BACKUP_COMPLETE("backup_complete"),
    ACCOUNT_SETUP("account_setup"),
    PASSKEY_CREATE("passkey_create"),
    GOOGLE_LINK("google_link"),
    PROFILE("profile")
}
