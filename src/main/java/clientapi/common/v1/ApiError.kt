/*
 * Defines an immutable proto3 error message and the Wire adapter that turns it into protobuf bytes
 * and back. Callers build instances through the constructor, because newBuilder always throws. The
 * adapter's encodedSize, both encode paths and decode all map tags 1 to 6 to code, detail,
 * request_id, trace_id, field_violations and rate_limit. A field equal to its proto3 default is
 * not written, and decode restores that same default when the tag is absent, so a round trip gives
 * an equal value. Bytes for tags the decoder does not recognize are kept in unknownFields and
 * written back out after the known fields.
 */
package clientapi.common.v1

import com.squareup.wire.FieldEncoding
import com.squareup.wire.Message
import com.squareup.wire.ProtoAdapter
import com.squareup.wire.ProtoReader
import com.squareup.wire.ProtoWriter
import com.squareup.wire.ReverseProtoWriter
import com.squareup.wire.Syntax
import com.squareup.wire.internal.immutableCopyOf
import com.squareup.wire.internal.redactElements
import com.squareup.wire.internal.sanitize
import okio.ByteString

/**
 * ApiError carries an error code, detail text, request and trace ids, field violations and
 * optional rate-limit info.
 */
public class ApiError(
  code: ErrorCode = ErrorCode.ERROR_CODE_UNSPECIFIED,
  detail: String = "",
  request_id: String = "",
  trace_id: String = "",
  field_violations: List<FieldViolation> = emptyList(),
  rate_limit: RateLimitInfo? = null,
  unknownFields: ByteString = ByteString.EMPTY,
) : Message<ApiError, Nothing>(ADAPTER, unknownFields) {
  public val code: ErrorCode = code

  public val detail: String = detail

  public val request_id: String = request_id

  public val trace_id: String = trace_id

  /**
   * Wire's immutableCopyOf stores an unmodifiable copy, so later changes to the caller's list do
   * not reach this message.
   */
  public val field_violations: List<FieldViolation> = immutableCopyOf("field_violations",
      field_violations)

  public val rate_limit: RateLimitInfo? = rate_limit

  /**
   * Proto3 messages get no builder here, so a changed error has to be made by calling the
   * constructor again.
   */
  public override fun newBuilder(): Nothing = throw
      AssertionError("Builders are deprecated and only available in proto2 syntax!")

  public override fun equals(other: Any?): Boolean {
    if (other === this) return true
    if (other !is ApiError) return false
    // Unknown fields count toward equality, so two errors with the same known fields but different
    // unrecognized bytes are not equal.
    if (unknownFields != other.unknownFields) return false
    if (code != other.code) return false
    if (detail != other.detail) return false
    if (request_id != other.request_id) return false
    if (trace_id != other.trace_id) return false
    if (field_violations != other.field_violations) return false
    if (rate_limit != other.rate_limit) return false
    return true
  }

  public override fun hashCode(): Int {
    // The result is cached in the inherited hashCode field. A computed value of 0 looks the same
    // as "not yet computed" and is recomputed on every call. A null rate_limit adds 0 through
    // Kotlin's nullable hashCode.
    var result = hashCode
    if (result == 0) {
      result = unknownFields.hashCode()
      result = result * 37 + code.hashCode()
      result = result * 37 + detail.hashCode()
      result = result * 37 + request_id.hashCode()
      result = result * 37 + trace_id.hashCode()
      result = result * 37 + field_violations.hashCode()
      result = result * 37 + rate_limit.hashCode()
      hashCode = result
    }
    return result
  }

  public override fun toString(): String {
    val result = mutableListOf<String>()
    result += """code=$code"""
    // The strings go through sanitize. field_violations appears only when non-empty, and
    // rate_limit only when non-null.
    result += """detail=${sanitize(detail)}"""
    result += """request_id=${sanitize(request_id)}"""
    result += """trace_id=${sanitize(trace_id)}"""
    if (field_violations.isNotEmpty()) result += """field_violations=$field_violations"""
    if (rate_limit != null) result += """rate_limit=$rate_limit"""
    return result.joinToString(prefix = "ApiError{", separator = ", ", postfix = "}")
  }

  public companion object {
    @JvmField
    public val ADAPTER: ProtoAdapter<ApiError> = object : ProtoAdapter<ApiError>(
      FieldEncoding.LENGTH_DELIMITED, 
      ApiError::class, 
      "type.googleapis.com/clientapi.common.v1.ApiError", 
      Syntax.PROTO_3, 
      null, 
      "clientapi/common/v1/error.proto"
    ) {
      // This size must match what encode writes byte for byte. For example, a detail of "abc" adds
      // 5 bytes: one key byte for tag 2, one length byte and three UTF-8 bytes.
      public override fun encodedSize(`value`: ApiError): Int {
        var size = value.unknownFields.size
        if (value.code != ErrorCode.ERROR_CODE_UNSPECIFIED) size +=
            ErrorCode.ADAPTER.encodedSizeWithTag(1, value.code)
        if (value.detail != "") size += ProtoAdapter.STRING.encodedSizeWithTag(2, value.detail)
        if (value.request_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(3,
            value.request_id)
        if (value.trace_id != "") size += ProtoAdapter.STRING.encodedSizeWithTag(4, value.trace_id)
        // The list is not checked here. An empty list adds 0 bytes, and each element is sized as
        // its own tag-5 entry.
        size += FieldViolation.ADAPTER.asRepeated().encodedSizeWithTag(5, value.field_violations)
        if (value.rate_limit != null) size += RateLimitInfo.ADAPTER.encodedSizeWithTag(6,
            value.rate_limit)
        return size
      }

      public override fun encode(writer: ProtoWriter, `value`: ApiError) {
        if (value.code != ErrorCode.ERROR_CODE_UNSPECIFIED) ErrorCode.ADAPTER.encodeWithTag(
            writer, 1, value.code)
        if (value.detail != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.detail)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.request_id)
        if (value.trace_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.trace_id)
        FieldViolation.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.field_violations)
        if (value.rate_limit != null) RateLimitInfo.ADAPTER.encodeWithTag(writer, 6, value.rate_limit)
        writer.writeBytes(value.unknownFields)
      }

      // The reverse writer fills its buffer from the end, so it takes unknownFields first and then
      // the fields in descending tag order. The finished bytes come out in the same order as the
      // forward encode.
      public override fun encode(writer: ReverseProtoWriter, `value`: ApiError) {
        writer.writeBytes(value.unknownFields)
        if (value.rate_limit != null) RateLimitInfo.ADAPTER.encodeWithTag(writer, 6, value.rate_limit)
        FieldViolation.ADAPTER.asRepeated().encodeWithTag(writer, 5, value.field_violations)
        if (value.trace_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 4, value.trace_id)
        if (value.request_id != "") ProtoAdapter.STRING.encodeWithTag(writer, 3, value.request_id)
        if (value.detail != "") ProtoAdapter.STRING.encodeWithTag(writer, 2, value.detail)
        if (value.code != ErrorCode.ERROR_CODE_UNSPECIFIED) ErrorCode.ADAPTER.encodeWithTag(writer,
            1, value.code)
      }

      public override fun decode(reader: ProtoReader): ApiError {
        var code: ErrorCode = ErrorCode.ERROR_CODE_UNSPECIFIED
        var detail: String = ""
        var request_id: String = ""
        var trace_id: String = ""
        val field_violations = mutableListOf<FieldViolation>()
        var rate_limit: RateLimitInfo? = null
        val unknownFields = reader.forEachTag { tag ->
          when (tag) {
            // An enum number this build does not recognize leaves code at its default. The number
            // is kept as a tag-1 varint in unknownFields, so re-encoding still carries it.
            1 -> try {
              code = ErrorCode.ADAPTER.decode(reader)
            } catch (e: ProtoAdapter.EnumConstantNotFoundException) {
              reader.addUnknownField(tag, FieldEncoding.VARINT, e.value.toLong())
            }
            // If a single-valued tag repeats, the later value overwrites the earlier one, so the
            // last occurrence wins.
            2 -> detail = ProtoAdapter.STRING.decode(reader)
            3 -> request_id = ProtoAdapter.STRING.decode(reader)
            4 -> trace_id = ProtoAdapter.STRING.decode(reader)
            // Each tag-5 entry appends one violation in wire order, and the entries need not be
            // next to each other.
            5 -> field_violations.add(FieldViolation.ADAPTER.decode(reader))
            6 -> rate_limit = RateLimitInfo.ADAPTER.decode(reader)
            else -> reader.readUnknownField(tag)
          }
        }
        return ApiError(
          code = code,
          detail = detail,
          request_id = request_id,
          trace_id = trace_id,
          field_violations = field_violations,
          rate_limit = rate_limit,
          unknownFields = unknownFields
        )
      }

      // Keeps the code and all three strings unchanged. It redacts each nested violation and
      // rate_limit through their own adapters and drops unknownFields.
      public override fun redact(`value`: ApiError): ApiError = ApiError(
        code = value.code,
        detail = value.detail,
        request_id = value.request_id,
        trace_id = value.trace_id,
        field_violations = value.field_violations.redactElements(FieldViolation.ADAPTER),
        rate_limit = value.rate_limit?.let(RateLimitInfo.ADAPTER::redact),
        unknownFields = ByteString.EMPTY
      )
    }

    private const val serialVersionUID: Long = 0L
  }
}
