/*
 * Holds seven 64-bit counters as an immutable proto3 message and converts it to and from the wire
 * format through the ADAPTER in its companion object. encodedSize, both encode methods and decode
 * share one numbering, 1 for likes through 7 for shares. The size and encode methods skip any
 * counter equal to zero, and decode starts every counter at zero, so a zero counter and an absent
 * field read back the same. Tags the decoder does not know are kept as unknownFields and written
 * back after the known fields, while redact drops them. Instances are built only through the
 * constructor, since newBuilder throws.
 */
package clientapi.posts.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import okio.ByteString

public class PostCounters(
  public val likes: Long,
  public val comments: Long,
  public val views: Long,
  public val super_likes: Long,
  public val reposts: Long,
  public val collections: Long,
  public val shares: Long,
  unknownFields: ByteString,
) : Message<PostCounters, Nothing>(ADAPTER, unknownFields) {
  /**
   * There is no builder type, so any code that calls newBuilder gets an AssertionError; to change
   * a counter, construct a new PostCounters.
   */
  override fun newBuilder(): Nothing = throw AssertionError("Builders are not supported")

  override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is PostCounters) return false
    // Two messages with identical counters but different preserved unknown bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (likes != other.likes) return false
    if (comments != other.comments) return false
    if (views != other.views) return false
    if (super_likes != other.super_likes) return false
    if (reposts != other.reposts) return false
    if (collections != other.collections) return false
    if (shares != other.shares) return false
    return true
  }

  override fun hashCode(): Int {
    // hashCode is a cache held by Message, where 0 means not yet computed; a result that happens
    // to be 0 is recomputed on each call but stays correct. Fields are folded in constructor order
    // with multiplier 37, so reordering these lines changes every hash.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + likes.hashCode()
      result = result * 37 + comments.hashCode()
      result = result * 37 + views.hashCode()
      result = result * 37 + super_likes.hashCode()
      result = result * 37 + reposts.hashCode()
      result = result * 37 + collections.hashCode()
      result = result * 37 + shares.hashCode()
      hashCode = result
    }
    return result
  }

  /**
   * Every counter is printed, zeros included, for example PostCounters{likes=0, comments=3, ...}.
   */
  override fun toString(): String {
    val result = mutableListOf<String>()
    result += """likes=$likes"""
    result += """comments=$comments"""
    result += """views=$views"""
    result += """super_likes=$super_likes"""
    result += """reposts=$reposts"""
    result += """collections=$collections"""
    result += """shares=$shares"""
    return result.joinToString(prefix = "PostCounters{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<PostCounters> = object : ProtoAdapter<PostCounters>(
      FieldEncoding.LENGTH_DELIMITED, 
      PostCounters::class, 
      "type.googleapis.com/clientapi.posts.v1.PostCounters", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/posts/v1/posts.proto"
    ) {
      override fun encodedSize(`value`: PostCounters): Int {
        var size = value.unknownFields.size
        // A set counter costs one key byte plus its varint: likes = 300 gives 1 + 2 = 3 bytes,
        // while any negative value takes a 10-byte varint and so 11 bytes.
        if (value.likes != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(1, value.likes)
        if (value.comments != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(2, value.comments)
        if (value.views != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(3, value.views)
        if (value.super_likes != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(4,
            value.super_likes)
        if (value.reposts != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(5, value.reposts)
        if (value.collections != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(6,
            value.collections)
        if (value.shares != 0L) size += ProtoAdapter.INT64.encodedSizeWithTag(7, value.shares)
        return size
      }

      override fun encode(writer: ProtoWriter, `value`: PostCounters) {
        if (value.likes != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.likes)
        if (value.comments != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.comments)
        if (value.views != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.views)
        if (value.super_likes != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.super_likes)
        if (value.reposts != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 5, value.reposts)
        if (value.collections != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 6, value.collections)
        if (value.shares != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 7, value.shares)
        // Unknown fields are appended after the known ones, so a message that is read and written
        // again keeps data from fields it does not model.
        writer.writeBytes(value.unknownFields)
      }

      override fun encode(writer: ReverseProtoWriter, `value`: PostCounters) {
        // ReverseProtoWriter fills its buffer from the end, so writing unknownFields first and
        // then fields 7 down to 1 yields the same byte order as the forward encode.
        writer.writeBytes(value.unknownFields)
        if (value.shares != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 7, value.shares)
        if (value.collections != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 6, value.collections)
        if (value.reposts != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 5, value.reposts)
        if (value.super_likes != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 4, value.super_likes)
        if (value.views != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 3, value.views)
        if (value.comments != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 2, value.comments)
        if (value.likes != 0L) ProtoAdapter.INT64.encodeWithTag(writer, 1, value.likes)
      }

      override fun decode(reader: ProtoReader): PostCounters {
        // Each local starts at the proto3 default of 0, which is what a counter absent from the
        // input decodes to.
        var likes: Long = 0L
        var comments: Long = 0L
        var views: Long = 0L
        var super_likes: Long = 0L
        var reposts: Long = 0L
        var collections: Long = 0L
        var shares: Long = 0L
        // forEachTag runs the block once per field read and returns the bytes collected by
        // readUnknownField; if a tag appears twice, the later value overwrites the earlier one.
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            1 -> likes = ProtoAdapter.INT64.decode(reader)
            2 -> comments = ProtoAdapter.INT64.decode(reader)
            3 -> views = ProtoAdapter.INT64.decode(reader)
            4 -> super_likes = ProtoAdapter.INT64.decode(reader)
            5 -> reposts = ProtoAdapter.INT64.decode(reader)
            6 -> collections = ProtoAdapter.INT64.decode(reader)
            7 -> shares = ProtoAdapter.INT64.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return PostCounters(
          likes = likes,
          comments = comments,
          views = views,
          super_likes = super_likes,
          reposts = reposts,
          collections = collections,
          shares = shares,
          unknownFields = unknownFields
        )
      }

      // Every counter is kept unchanged; only unknownFields is cleared.
      override fun redact(`value`: PostCounters): PostCounters = PostCounters(
        likes = value.likes,
        comments = value.comments,
        views = value.views,
        super_likes = value.super_likes,
        reposts = value.reposts,
        collections = value.collections,
        shares = value.shares,
        unknownFields = ByteString.EMPTY
      )
    }

    /**
     * Fixed serial version used for Java serialization of the message.
     */
    private const val serialVersionUID: Long = 0L
  }
}
