/*
 * Turns every Int the flow emits into one vibration tick, whatever the value is.
 */
package org.elvefen.super_like.sheet.compose

import android.content.Context
import kotlinx.coroutines.flow.FlowCollector
import org.thoughtcrime.securesms.util.VibrateUtil

@Suppress("unused")
private class CarouselHapticsCollector<T>(private val context: Context) : FlowCollector<Int> {
  override suspend fun emit(value: Int) = VibrateUtil.vibrateTick(context)
}
