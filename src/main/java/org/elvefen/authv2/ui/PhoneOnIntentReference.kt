/*
 * One-argument function value holding a view model as receiver; each invoke passes the
 * AuthV2Intent straight to that model's onIntent, with name and signature kept for reflection.
 */
package org.elvefen.authv2.ui

import kotlin.jvm.internal.FunctionReferenceImpl
import org.elvefen.authv2.domain.AuthV2Intent

internal class PhoneOnIntentReference(viewModel: AuthCoordinatorViewModel,
) :
  FunctionReferenceImpl(1, viewModel, AuthCoordinatorViewModel::class.java,
  "onIntent",
  "onIntent(Lorg/elvefen/authv2/domain/AuthV2Intent;)V", 0),
  (AuthV2Intent) -> Unit {
  override fun invoke(p1: AuthV2Intent) {
    (this.receiver as AuthCoordinatorViewModel).onIntent(p1)
  }
}
