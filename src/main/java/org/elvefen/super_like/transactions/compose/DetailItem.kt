package org.elvefen.super_like.transactions.compose

// 詳細セクションの 1 行分。
internal data class DetailItem(
    val key: String,
    val value: String,
    val ok: Boolean = false,
    val onClick: (() -> Unit)? = null,
)
