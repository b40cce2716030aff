/* Stand-in backend (see BackendStub): the mini apps and their launches. */
package backend.stub

import java.util.concurrent.ConcurrentHashMap

/** The mini apps (app id → the page it opens) and who has launched which ("<user id>:<app id>"). */
class MiniApps {
  val pages = ConcurrentHashMap<String, String>()
  val launched: MutableSet<String> = ConcurrentHashMap.newKeySet()
}

val BackendStub.miniApps: MiniApps get() = state(MiniApps::class.java) { MiniApps() }

internal fun BackendStub.miniAppRoutes() {
  // The page to open, with the launch data that tells the mini app who opens it.
  route("GET", "/api/v1/miniapps/{}/launch") { call ->
    val me = call.me()
    val id = call.params[0]
    val page = miniApps.pages[id] ?: throw BackendStub.Status(404, "no mini app $id")
    json(mapOf("launchURL" to page, "initData" to "user_id=${me.id}&app_id=$id&auth_date=${System.currentTimeMillis() / 1000}",
      "isFirstLaunch" to miniApps.launched.add("${me.id}:$id")))
  }
}
