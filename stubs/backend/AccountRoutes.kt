/* Stand-in backend (see BackendStub): social tokens for chat-server accounts and the user directory. */
package backend.stub

import java.util.Base64
import java.util.UUID

internal fun BackendStub.accountRoutes() {
  // A fresh social token for an account that proves itself with its chat-server credentials.
  route("POST", "/api/v1/auth/token") { call ->
    val basic = call.exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
      ?: throw BackendStub.Status(401, "no credentials")
    val (login, password) = String(Base64.getDecoder().decode(basic)).split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    val user = users.values.firstOrNull { it.uuid == login.substringBeforeLast('.') && it.password == password }
      ?: throw BackendStub.Status(401, "wrong credentials")
    val token = UUID.randomUUID().toString()
    tokens[token] = user.id
    json(mapOf("token" to token))
  }
  // Looks an account up by its service id or phone number.
  route("GET", "/api/v1/directory/{}") { call ->
    call.me()
    val key = call.params[0]
    val user = users.values.firstOrNull { it.uuid == key || it.phone == key } ?: throw BackendStub.Status(404, "no account")
    json(mapOf("uuid" to user.uuid, "phone" to user.phone))
  }
}
