/*
 * Checks that PublishStoryRequest, built with nested messages, a repeated field, a false boolean
 * and raw unknown bytes, comes back equal after encoding and decoding through its ADAPTER, and
 * that redacting the decoded message drops the unknown bytes while ordinary fields stay.
 */
package clientapi

import clientapi.stories.v1.PublishStoryRequest
import clientapi.stories.v1.StoryAudience
import clientapi.stories.v1.StoryAudienceScope
import clientapi.stories.v1.StoryKind
import clientapi.stories.v1.StorySettings
import okio.ByteString
import org.junit.Assert.assertEquals
import org.junit.Test

/** The publish-story job sends PublishStoryRequest as a protobuf body: it must survive its ADAPTER. */
class WireRoundTripTest {
  @Test
  fun publishStoryRequestRoundTripsAndRedactDropsUnknownFields() {
    val request = PublishStoryRequest(
      kind = StoryKind.STORY_KIND_PHOTO,
      media_id = "media-1",
      audience = StoryAudience(
        scope = StoryAudienceScope.STORY_AUDIENCE_SCOPE_LIST,
        list_id = "close",
        selected_user_ids = listOf("u1", "u2"),
        unknownFields = ByteString.of(0x50, 0x01),
      ),
      ttl_hours = 24,
      settings = StorySettings(allow_replies = true, allow_download = false),
    )
    // Equality here also covers the unknown bytes of the nested audience, since Wire messages
    // compare their unknownFields.
    val decoded = PublishStoryRequest.ADAPTER.decode(PublishStoryRequest.ADAPTER.encode(request))
    assertEquals(request, decoded)
    assertEquals(listOf("u1", "u2"), decoded.audience!!.selected_user_ids)
    // A false boolean must come back as false, not as null.
    assertEquals(false, decoded.settings!!.allow_download)

    val redacted = PublishStoryRequest.ADAPTER.redact(decoded)
    // Redaction reaches into the nested audience and clears its unknownFields, yet leaves its
    // plain fields such as list_id as they were.
    assertEquals(ByteString.EMPTY, redacted.audience!!.unknownFields)
    assertEquals("close", redacted.audience!!.list_id)
  }
}
