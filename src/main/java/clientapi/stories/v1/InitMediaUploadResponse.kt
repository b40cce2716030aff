/*
 * Carries a media id, an upload URL and an expiry time in Unix milliseconds, and turns them into
 * proto3 wire bytes and back through the companion ADAPTER. Unlike the request, every constructor
 * parameter, unknownFields included, must be supplied by the caller. The adapter leaves out empty
 * strings and an expiry of 0, and decode substitutes those same defaults for missing tags, so a
 * field that was left out and a field set to its default decode alike.
 */
package clientapi.stories.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.sanitize
import okio.ByteString

class InitMediaUploadResponse(
    val media_id: String,
    val upload_url: String,
    val expires_at_unix_ms: Long,
    unknownFields: ByteString,
) : Message<InitMediaUploadResponse, Nothing>(ADAPTER, unknownFields) {
    /**
     * Builders are not supported; calling this throws.
     */
    override fun newBuilder(): Nothing = throw AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is InitMediaUploadResponse) return false
        // Equality includes the unrecognised tag bytes kept from decoding.
        if (unknownFields != other.unknownFields) return false
        if (media_id != other.media_id) return false
        if (upload_url != other.upload_url) return false
        if (expires_at_unix_ms != other.expires_at_unix_ms) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash is memoised once computed; 0 marks it as not yet computed, so a hash that
        // really is 0 is computed again each time.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + media_id.hashCode()
            result = result * 37 + upload_url.hashCode()
            result = result * 37 + expires_at_unix_ms.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """media_id=${sanitize(media_id)}"""
        result += """upload_url=${sanitize(upload_url)}"""
        result += """expires_at_unix_ms=$expires_at_unix_ms"""
        return result.joinToString(prefix = "InitMediaUploadResponse{", separator = ", ", postfix = "}")
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<InitMediaUploadResponse> = object : ProtoAdapter<InitMediaUploadResponse>(
            FieldEncoding.LENGTH_DELIMITED, 
            InitMediaUploadResponse::class, 
            "type.googleapis.com/clientapi.stories.v1.InitMediaUploadResponse", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/stories/v1/stories.proto"
        ) {
            // Counts the same fields that encode writes. Example: an expiry of 0 adds nothing,
            // while a three-character ASCII media_id adds one key byte, one length byte and 3 data
            // bytes, 5 in all.
            override fun encodedSize(value: InitMediaUploadResponse): Int {
                var size = value.unknownFields.size
                if (value.media_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.media_id)
                if (value.upload_url != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.upload_url)
                if (value.expires_at_unix_ms != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(3, value.expires_at_unix_ms)
                return size
            }

            override fun encode(writer: ProtoWriter, value: InitMediaUploadResponse) {
                if (value.media_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.media_id)
                if (value.upload_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.upload_url)
                if (value.expires_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.expires_at_unix_ms)
                writer.writeBytes(value.unknownFields)
            }

            // Fields are written in reverse tag order because this writer prepends. The output
            // reads media_id, upload_url, expiry and then unknown fields, as the forward encode
            // does.
            override fun encode(writer: ReverseProtoWriter, value: InitMediaUploadResponse) {
                writer.writeBytes(value.unknownFields)
                if (value.expires_at_unix_ms != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.expires_at_unix_ms)
                if (value.upload_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.upload_url)
                if (value.media_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.media_id)
            }

            override fun decode(reader: ProtoReader): InitMediaUploadResponse {
                var media_id = ""
                var upload_url = ""
                var expires_at_unix_ms = 0L
                // Unrecognised tags are collected into the returned unknownFields bytes, and a
                // repeated known tag keeps its last value.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        1 -> media_id = ProtoAdapter.STRING.decode(reader)
                        2 -> upload_url = ProtoAdapter.STRING.decode(reader)
                        3 -> expires_at_unix_ms = ProtoAdapter.INT64.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                // Missing tags reach the constructor as empty strings or 0, since this constructor
                // has no defaults of its own.
                return InitMediaUploadResponse(media_id, upload_url, expires_at_unix_ms, unknownFields)
            }

            // Keeps all three known fields and strips only unknownFields.
            override fun redact(value: InitMediaUploadResponse): InitMediaUploadResponse = InitMediaUploadResponse(
                media_id = value.media_id,
                upload_url = value.upload_url,
                expires_at_unix_ms = value.expires_at_unix_ms,
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
