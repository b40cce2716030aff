package org.elvefen.super_like.sheet.compose

/**
 * Phase of the send action: send -> add balance -> sending.
 */
enum class SuperLikeSendPhase { Send, AddBalance, Sending }
