package org.elvefen.super_like.transactions.compose

import org.elvefen.super_like.transactions.state.TxListItem

// ページング項目の安定キー。
private val txListKey: (TxListItem) -> Any = ::keyOf
