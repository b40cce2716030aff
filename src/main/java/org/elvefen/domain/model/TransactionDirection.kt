package org.elvefen.domain.model

/**
 * 交易方向。
 */
enum class TransactionDirection { IN, OUT, NEUTRAL }
