/*
 * Wires the events pipeline into Koin: the outbox stores events through a database DAO, and the
 * dispatcher drains it through the transport using flags, stats and a clock-skew store. The
 * reporter is the entry point and passes events on to the dispatcher. All parts except the flush
 * job factory are shared singletons.
 */
package org.elvefen.modules

import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import org.elvefen.events.ContentEventReporter
import org.elvefen.events.EventsFeatureFlags
import org.elvefen.events.EventsStats
import org.elvefen.events.dispatch.ContentEventFlushJob
import org.elvefen.events.dispatch.EventDispatcher
import org.elvefen.events.outbox.ContentEventDao
import org.elvefen.events.outbox.EventOutbox
import org.elvefen.events.outbox.EventsDatabase
import org.elvefen.events.transport.EventsTransport
import org.elvefen.events.transport.NetworkTypeProvider
import org.elvefen.events.util.ClockSkewStore
import org.thoughtcrime.securesms.keyvalue.SignalStore

/**
 * Koin DI module for the events pipeline.
 */
val eventsModule = module {
  // Database and DAO
  single<ContentEventDao> {
    EventsDatabase.get(androidContext()).contentEventDao()
  }
  // get() resolves the DAO singleton above, so the outbox shares one DAO instance.
  single { EventOutbox(get()) }

  // Feature flags and statistics
  single { EventsFeatureFlags(androidContext()) }
  single { EventsStats() }

  // Utilities
  single { ClockSkewStore(androidContext()) }
  single { NetworkTypeProvider(androidContext()) }

  // Transport (uses SocialV2Api)
  single { EventsTransport(get()) }

  // Dispatcher
  single {
    // start() runs when Koin first resolves the dispatcher, so resolving the reporter also starts
    // dispatching. The account id lambda reads the store each time it is invoked and may return
    // null.
    EventDispatcher(
      outbox = get(),
      transport = get(),
      flags = get(),
      stats = get(),
      clockSkew = get(),
      accountIdProvider = { SignalStore.account().aci?.toString() },
    ).apply { start() }
  }

  // Public API
  single {
    ContentEventReporter(
      dispatcher = get(),
      networkTypeProvider = get(),
      flags = get(),
    )
  }

  // Job
  factory { ContentEventFlushJob.Factory(get()) }
}
