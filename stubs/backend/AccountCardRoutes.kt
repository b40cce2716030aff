/* Stand-in backend (see BackendStub): the social account cards that chat recipients take their name and avatar from. */
package backend.stub

import com.google.protobuf.CodedOutputStream
import java.io.ByteArrayOutputStream
import org.elvefen.request.proto.AccountCard
import org.elvefen.request.proto.AccountKind
import org.elvefen.request.proto.AvatarSize
import org.elvefen.request.proto.AvatarSizes
import org.elvefen.request.proto.GetAccountCardByUuid
import org.elvefen.request.proto.GetAccountCards

/** The social account of a chat uuid, if it has one. */
private fun BackendStub.byUuid(uuid: String): BackendStub.User? = users.values.firstOrNull { it.uuid == uuid }

private fun BackendStub.card(user: BackendStub.User): AccountCard = AccountCard.newBuilder()
  .setUuid(user.uuid).setUsername(user.username).setProfileName(user.name)
  .addAllMembershipTypes(membershipsOf(user)).setAccountKind(AccountKind.REGULAR)
  .apply { user.avatar?.let { setAvatarSizes(AvatarSizes.newBuilder().setLarge(AvatarSize.newBuilder().setUrl(it))) } }
  .build()

internal fun BackendStub.accountCardRoutes() {
  route("GET", "/api/v1/accounts/card/{}") { call ->
    call.me()
    val user = byUuid(call.params[0]) ?: throw BackendStub.Status(404, "no social account")
    BackendStub.Reply(200, "application/x-protobuf", GetAccountCardByUuid.Response.newBuilder().setCard(card(user)).build().toByteArray())
  }
  // The cards of those uuids that have a social account, by uuid (map entries: key 1, card 2).
  route("POST", "/api/v1/accounts/cards") { call ->
    call.me()
    val out = ByteArrayOutputStream()
    val response = CodedOutputStream.newInstance(out)
    GetAccountCards.Request.parseFrom(call.body).uuidsList.distinct().forEach { uuid ->
      val user = byUuid(uuid) ?: return@forEach
      val entry = ByteArrayOutputStream().also { e ->
        CodedOutputStream.newInstance(e).apply { writeString(1, uuid); writeMessage(2, card(user)); flush() }
      }
      response.writeByteArray(GetAccountCards.Response.CARDS_FIELD_NUMBER, entry.toByteArray())
    }
    response.flush()
    BackendStub.Reply(200, "application/x-protobuf", out.toByteArray())
  }
  // A profile by its chat uuid, with the uuid and phone number the app resolves its recipient by.
  route("GET", "/api/v1/users/by-uuid/{}") { call ->
    val me = call.me()
    val user = byUuid(call.params[0]) ?: throw BackendStub.Status(404, "no social account")
    json(mapOf("success" to true, "data" to profileData(user, me) + mapOf("phone" to user.phone, "chatData" to mapOf("uuid" to user.uuid))))
  }
}
