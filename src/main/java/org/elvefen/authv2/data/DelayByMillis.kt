/*
 * Wraps coroutine delay as a function value that suspends without blocking the thread.
 */
package org.elvefen.authv2.data

import kotlinx.coroutines.delay

private val delayByMillis: suspend (Long) -> Unit = { delay(it) }
