/*
 * Holds a proto3 request describing an upload (story kind, content type, byte size, file name and
 * an optional duration) and turns it into protobuf wire bytes and back through the companion
 * ADAPTER. The adapter's encodedSize and both encode methods skip each field still at its proto3
 * default, while duration_ms is left out only when null. decode rebuilds an instance, filling
 * defaults for absent tags. Tags the adapter doesn't know are kept as unknownFields bytes, count
 * in equals and hashCode, and are written back on encode, so a decode followed by a re-encode
 * keeps them.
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

/**
 * InitMediaUploadRequest describes the upload the client wants to perform.
 */
class InitMediaUploadRequest(
    val kind: StoryKind = StoryKind.STORY_KIND_UNSPECIFIED,
    val content_type: String = "",
    val size_bytes: Long = 0L,
    val filename: String = "",
    val duration_ms: Int? = null,
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<InitMediaUploadRequest, Nothing>(ADAPTER, unknownFields) {
    /**
     * Instances are built only through the constructor; asking for a builder throws.
     */
    override fun newBuilder(): Nothing = throw AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is InitMediaUploadRequest) return false
        // Unknown field bytes count toward equality, so two requests with the same known fields
        // but different unrecognised tags are unequal.
        if (unknownFields != other.unknownFields) return false
        if (kind != other.kind) return false
        if (content_type != other.content_type) return false
        if (size_bytes != other.size_bytes) return false
        if (filename != other.filename) return false
        if (duration_ms != other.duration_ms) return false
        return true
    }

    override fun hashCode(): Int {
        // The hash is cached in the inherited slot, with 0 meaning not yet computed, so a message
        // whose hash really works out to 0 is recomputed on each call.
        var result = super.hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + kind.hashCode()
            result = result * 37 + content_type.hashCode()
            result = result * 37 + size_bytes.hashCode()
            result = result * 37 + filename.hashCode()
            result = result * 37 + duration_ms.hashCode()
            super.hashCode = result
        }
        return result
    }

    override fun toString(): String {
        val result = mutableListOf<String>()
        result += """kind=$kind"""
        result += """content_type=${sanitize(content_type)}"""
        result += """size_bytes=$size_bytes"""
        result += """filename=${sanitize(filename)}"""
        // A null duration is left out entirely, so the string tells an unset duration apart from
        // an explicit 0.
        if (duration_ms != null) result += """duration_ms=$duration_ms"""
        return result.joinToString(prefix = "InitMediaUploadRequest{", separator = ", ", postfix = "}")
    }

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<InitMediaUploadRequest> = object : ProtoAdapter<InitMediaUploadRequest>(
            FieldEncoding.LENGTH_DELIMITED, 
            InitMediaUploadRequest::class, 
            "type.googleapis.com/clientapi.stories.v1.InitMediaUploadRequest", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/stories/v1/stories.proto"
        ) {
            // This must total exactly the bytes that encode writes. Example: size_bytes = 1000
            // costs one key byte for tag 3 plus a two-byte varint, 3 bytes in all, while a default
            // 0 adds nothing.
            override fun encodedSize(value: InitMediaUploadRequest): Int {
                var size = value.unknownFields.size
                if (value.kind != StoryKind.STORY_KIND_UNSPECIFIED) size += StoryKind.ADAPTER.encodedSizeWithTag(1, value.kind)
                if (value.content_type != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.content_type)
                if (value.size_bytes != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(3, value.size_bytes)
                if (value.filename != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.filename)
                // duration_ms is passed even when null because Wire's encodeWithTag writes nothing
                // for null. Only an absent duration is skipped, and an explicit 0 is still
                // counted.
                size += ProtoAdapter.INT32.encodedSizeWithTag(5, value.duration_ms)
                return size
            }

            override fun encode(writer: ProtoWriter, value: InitMediaUploadRequest) {
                if (value.kind != StoryKind.STORY_KIND_UNSPECIFIED) StoryKind.ADAPTER.encodeWithTag(writer, 1, value.kind)
                if (value.content_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.content_type)
                if (value.size_bytes != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.size_bytes)
                if (value.filename != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.filename)
                ProtoAdapter.INT32.encodeWithTag(writer, 5, value.duration_ms)
                writer.writeBytes(value.unknownFields)
            }

            // The reverse writer fills its buffer back to front, so fields go in descending tag
            // order with unknown fields first. The finished bytes then read tags 1 to 5 and then
            // unknown fields, the same as the forward encode.
            override fun encode(writer: ReverseProtoWriter, value: InitMediaUploadRequest) {
                writer.writeBytes(value.unknownFields)
                ProtoAdapter.INT32.encodeWithTag(writer, 5, value.duration_ms)
                if (value.filename != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.filename)
                if (value.size_bytes != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.size_bytes)
                if (value.content_type != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.content_type)
                if (value.kind != StoryKind.STORY_KIND_UNSPECIFIED) StoryKind.ADAPTER.encodeWithTag(writer, 1, value.kind)
            }

            override fun decode(reader: ProtoReader): InitMediaUploadRequest {
                var kind: StoryKind = StoryKind.STORY_KIND_UNSPECIFIED
                var content_type = ""
                var size_bytes = 0L
                var filename = ""
                var duration_ms: Int? = null
                // forEachTag returns the raw bytes of every tag sent to readUnknownField or
                // addUnknownField. If a known tag repeats, the later value overwrites the earlier
                // one.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // An enum number with no StoryKind constant leaves kind at UNSPECIFIED but
                        // stores the number as an unknown varint on tag 1, so re-encoding still
                        // sends it.
                        1 -> try { kind = StoryKind.ADAPTER.decode(reader) } catch (e: ProtoAdapter.EnumConstantNotFoundException) { reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong()) }
                        2 -> content_type = ProtoAdapter.STRING.decode(reader)
                        3 -> size_bytes = ProtoAdapter.INT64.decode(reader)
                        4 -> filename = ProtoAdapter.STRING.decode(reader)
                        5 -> duration_ms = ProtoAdapter.INT32.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return InitMediaUploadRequest(kind, content_type, size_bytes, filename, duration_ms, unknownFields)
            }

            // None of the known fields is redacted here; only unknownFields are dropped.
            override fun redact(value: InitMediaUploadRequest): InitMediaUploadRequest = InitMediaUploadRequest(
                kind = value.kind,
                content_type = value.content_type,
                size_bytes = value.size_bytes,
                filename = value.filename,
                duration_ms = value.duration_ms,
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
