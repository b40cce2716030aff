/*
 * Holds the five display strings that PushDetails nests under tag 6, plus any unrecognized wire
 * bytes. The companion ADAPTER writes a string only when it is non-empty, using tags 1 to 5 in
 * declaration order. Any other tag is kept in unknownFields and written back after the known
 * fields. equals, hashCode, toString, copy and every adapter method list the same five fields, so
 * they must change together.
 */
package clientapi.notifications.v1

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
 * With all strings empty this encodes to zero bytes, yet a non-null empty instance still costs
 * PushDetails two bytes for tag 6 (a key byte plus a zero length), while a null one costs nothing.
 */
class PushPresentation(
    val title: String = "",
    val body: String = "",
    val locale: String = "",
    val avatar_url: String = "",
    val thumbnail_url: String = "",
    unknownFields: ByteString = ByteString.EMPTY,
) : Message<PushPresentation, Nothing>(ADAPTER, unknownFields) {
    @Deprecated(
        message = "Shouldn't be used in Kotlin",
        level = DeprecationLevel.HIDDEN,
    )
    /**
     * Always throws because the builder type is Nothing; use copy instead.
     */
    override fun newBuilder(): Nothing = throw
            AssertionError()

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is PushPresentation) return false
        // Unrecognized bytes take part in equality, so identical strings with different unknown
        // tags compare unequal.
        if (unknownFields != other.unknownFields) return false
        if (title != other.title) return false
        if (body != other.body) return false
        if (locale != other.locale) return false
        if (avatar_url != other.avatar_url) return false
        if (thumbnail_url != other.thumbnail_url) return false
        return true
    }

    override fun hashCode(): Int {
        // The inherited cache treats 0 as unset, so a computed hash of 0 is recomputed on every
        // call without changing the result.
        var result = hashCode
        if (result == 0) {
            result = unknownFields.hashCode()
            result = result * 37 + title.hashCode()
            result = result * 37 + body.hashCode()
            result = result * 37 + locale.hashCode()
            result = result * 37 + avatar_url.hashCode()
            result = result * 37 + thumbnail_url.hashCode()
            hashCode = result
        }
        return result
    }

    /**
     * All five strings are printed even when empty, each through sanitize; unknownFields is
     * omitted.
     */
    override fun toString(): String = buildList {
        add("title=${sanitize(title)}")
        add("body=${sanitize(body)}")
        add("locale=${sanitize(locale)}")
        add("avatar_url=${sanitize(avatar_url)}")
        add("thumbnail_url=${sanitize(thumbnail_url)}")
    }.joinToString(prefix = "PushPresentation{", separator = ", ", postfix = "}")

    /**
     * Unspecified arguments keep this instance's values, unknownFields included.
     */
    fun copy(
        title: String = this.title,
        body: String = this.body,
        locale: String = this.locale,
        avatar_url: String = this.avatar_url,
        thumbnail_url: String = this.thumbnail_url,
        unknownFields: ByteString = this.unknownFields,
    ): PushPresentation = PushPresentation(title, body, locale, avatar_url, thumbnail_url,
            unknownFields)

    companion object {
        @JvmField
        val ADAPTER: ProtoAdapter<PushPresentation> = object : ProtoAdapter<PushPresentation>(
            FieldEncoding.LENGTH_DELIMITED, 
            PushPresentation::class, 
            "type.googleapis.com/clientapi.notifications.v1.PushPresentation", 
            Syntax.PROTO_3, 
            null, 
            "clientapi/notifications/v1/push.proto"
        ) {
            override fun encodedSize(value: PushPresentation): Int {
                var size = value.unknownFields.size
                // This must match encode exactly. Example: title "Hi" alone gives 4, one key byte,
                // one length byte and two UTF-8 bytes.
                if (value.title != "") size += ProtoAdapter.STRING.encodedSizeWithTag(1, value.title)
                if (value.body != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.body)
                if (value.locale != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3, value.locale)
                if (value.avatar_url != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.avatar_url)
                if (value.thumbnail_url != "") size += ProtoAdapter.STRING.encodedSizeWithTag(5, value.thumbnail_url)
                return size
            }

            override fun encode(writer: ProtoWriter, value: PushPresentation) {
                // Tags go out in ascending order with the unknown bytes after them.
                if (value.title != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.title)
                if (value.body != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.body)
                if (value.locale != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.locale)
                if (value.avatar_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.avatar_url)
                if (value.thumbnail_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.thumbnail_url)
                writer.writeBytes(value.unknownFields)
            }

            override fun encode(writer: ReverseProtoWriter, value: PushPresentation) {
                // The reverse writer builds its output back to front, so this mirrored order
                // produces the same bytes as the forward encode.
                writer.writeBytes(value.unknownFields)
                if (value.thumbnail_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 5, value.thumbnail_url)
                if (value.avatar_url != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.avatar_url)
                if (value.locale != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.locale)
                if (value.body != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.body)
                if (value.title != "") ProtoAdapter.STRING.encodeWithTag(writer, 1, value.title)
            }

            override fun decode(reader: ProtoReader): PushPresentation {
                var title: String = ""
                var body: String = ""
                var locale: String = ""
                var avatar_url: String = ""
                var thumbnail_url: String = ""
                // Strings missing from the input stay empty, and any tag other than 1 to 5 is
                // collected into the returned unknown bytes.
                val unknownFields = reader.forEachTag { tag ->
                    when (tag) {
                        // If a tag repeats, the last occurrence wins.
                        1 -> title = ProtoAdapter.STRING.decode(reader)
                        2 -> body = ProtoAdapter.STRING.decode(reader)
                        3 -> locale = ProtoAdapter.STRING.decode(reader)
                        4 -> avatar_url = ProtoAdapter.STRING.decode(reader)
                        5 -> thumbnail_url = ProtoAdapter.STRING.decode(reader)
                        else -> reader.readUnknownField(tag)
                    }
                }
                return PushPresentation(
                    title = title,
                    body = body,
                    locale = locale,
                    avatar_url = avatar_url,
                    thumbnail_url = thumbnail_url,
                    unknownFields = unknownFields
                )
            }

            // Only the unknown bytes are cleared; all five strings, including both URLs, pass
            // through unchanged.
            override fun redact(value: PushPresentation): PushPresentation = value.copy(
                unknownFields = ByteString.EMPTY
            )
        }

        private const val serialVersionUID: Long = 0L
    }
}
