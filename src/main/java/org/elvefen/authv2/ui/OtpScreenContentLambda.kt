/*
 * Holds the arguments of one otpScreenContent call, so a caller of this Function2 supplies only
 * the composer and the changed value.
 */
package org.elvefen.authv2.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester

import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

// Forwards the captured arguments to otpScreenContent together with the composer.
class OtpScreenContentLambda(@JvmField val code: String, @JvmField val hasError: Boolean, @JvmField val index: Int, @JvmField val isFocused: Boolean, @JvmField val isVerifying: Boolean, @JvmField val focusRequester: FocusRequester, @JvmField val onDone: Function0<*>, @JvmField val onDigitChange: Function1<*, *>, @JvmField val onBackspace: Function0<*>, @JvmField val count: Int):  Function2<Any?, Any?, Any?> {
  /**
   * Both arguments are cast. If composer is not a Composer, or changed is not an Int (null
   * included), the cast throws before otpScreenContent runs.
   */
  override fun invoke(composer: Any?, changed: Any?): Any? {
    return otpScreenContent(code,hasError,index,isFocused,isVerifying,focusRequester,onDone,onDigitChange,onBackspace,count, composer as Composer, changed as Int)
  }
}
