/*
 * Starts the app's Koin container and, on demand, makes its root scope resolve the two payment
 * coordinators. init must run first, because initializePaymentsV2Recovery reads GlobalContext, and
 * ApplicationDependencies must already be initialized or recovery throws before touching Koin.
 */
package org.elvefen

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.GlobalContext
import org.elvefen.data.local.database.databaseModule
import org.elvefen.modules.appModule
import org.elvefen.modules.dataModule
import org.elvefen.modules.domainModule
import org.elvefen.modules.eventsModule
import org.elvefen.modules.postUploaderModule
import org.elvefen.payment.v2.domain.SelfPaymentCoordinator
import org.elvefen.payment.v2.gift.GiftPaymentCoordinator
import org.elvefen.request.networkModule
import org.thoughtcrime.securesms.dependencies.ApplicationDependencies

fun init(myApp: Application) {
    GlobalContext.startKoin {
        androidLogger()
        androidContext(myApp)
        modules(networkModule, databaseModule, dataModule, domainModule, appModule, postUploaderModule, eventsModule)
    }
}

fun initializePaymentsV2Recovery() {
    if (!ApplicationDependencies.isInitialized()) {
        throw IllegalStateException("Payments V2 recovery requires initialized ApplicationDependencies")
    }

    val koin = GlobalContext.get()
    val scope = koin.scopeRegistry.rootScope
    // Both lookups discard their results; they exist only to make Koin resolve each coordinator.
    scope.get<SelfPaymentCoordinator>()
    scope.get<GiftPaymentCoordinator>()
}
