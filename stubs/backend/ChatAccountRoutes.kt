/*
 * Stand-in backend (see BackendStub): the chat server's account calls that finish a registration — account
 * attributes (AuthV2Protos.AccountAttributes), the ACI and PNI pre-keys (JSON) and the FCM token — kept per
 * account for the account that signs in with its chat-server credentials.
 */
package backend.stub

import com.google.gson.JsonParser
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/** What a registration left on the chat server, per account uuid. */
class ChatAccountState {
  class PreKeys(val identityKey: String, val signedPreKeyId: Int, val preKeyIds: List<Int>)

  val attributes = ConcurrentHashMap<String, ByteArray>()
  val preKeys = ConcurrentHashMap<String, PreKeys>()
  val fcmTokens = ConcurrentHashMap<String, String>()
}

internal fun BackendStub.chatAccountRoutes() {
  val state = state(ChatAccountState::class.java) { ChatAccountState() }
  fun login(call: BackendStub.Call): BackendStub.User {
    val basic = call.exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
      ?: throw BackendStub.Status(401, "no credentials")
    val (login, password) = String(Base64.getDecoder().decode(basic)).split(':', limit = 2).let { it[0] to it.getOrElse(1) { "" } }
    return users.values.firstOrNull { it.uuid == login.substringBeforeLast('.') && it.password == password }
      ?: throw BackendStub.Status(401, "wrong credentials")
  }
  route("PUT", "/v1/accounts/attributes") { call ->
    state.attributes[login(call).uuid] = call.body
    json(emptyMap<String, Any>())
  }
  route("PUT", "/v2/keys") { call ->
    val user = login(call)
    val identity = call.query["identity"]?.takeIf { it == "aci" || it == "pni" } ?: throw BackendStub.Status(400, "no identity")
    val body = JsonParser.parseString(String(call.body)).asJsonObject
    val signed = body.getAsJsonObject("signedPreKey") ?: throw BackendStub.Status(400, "no signed pre-key")
    state.preKeys["${user.uuid}:$identity"] = ChatAccountState.PreKeys(
      body.get("identityKey")?.asString ?: throw BackendStub.Status(400, "no identity key"),
      signed.get("keyId").asInt,
      body.getAsJsonArray("preKeys")?.map { it.asJsonObject.get("keyId").asInt }.orEmpty()
    )
    json(emptyMap<String, Any>())
  }
  route("PUT", "/v1/accounts/gcm/") { call ->
    val user = login(call)
    state.fcmTokens[user.uuid] = JsonParser.parseString(String(call.body)).asJsonObject.get("gcmRegistrationId")?.asString
      ?: throw BackendStub.Status(400, "no token")
    json(emptyMap<String, Any>())
  }
}
