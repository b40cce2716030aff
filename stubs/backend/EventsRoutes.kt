/* Stand-in backend (see BackendStub): the content-events ingest. */
package backend.stub

import clientapi.events.v1.ContentEvent
import clientapi.events.v1.IngestBatchRequest
import clientapi.events.v1.IngestBatchResponse
import java.util.concurrent.ConcurrentHashMap

/** The content events each user sent, by event id (a resent event is kept once). */
class Events {
  val byUser = ConcurrentHashMap<Int, MutableMap<String, ContentEvent>>()
}

val BackendStub.events: Events get() = state(Events::class.java) { Events() }

internal fun BackendStub.eventsRoutes() {
  route("POST", "/api/v2/events/batch") { call ->
    val mine = events.byUser.getOrPut(call.me().id) { ConcurrentHashMap() }
    val batch = IngestBatchRequest.ADAPTER.decode(call.body).events
    batch.forEach { mine[it.event_id] = it }
    proto(IngestBatchResponse(batch.map { it.event_id }, emptyList(), System.currentTimeMillis(), okio.ByteString.EMPTY))
  }
}
