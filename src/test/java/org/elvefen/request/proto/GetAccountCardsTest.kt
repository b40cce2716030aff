/*
 * Checks the GetAccountCards messages at the byte level with protobuf's CodedInputStream and
 * CodedOutputStream. For the request, the test reads the generated bytes by hand. For the
 * response, it writes the bytes by hand and parses them with the generated class. The request must
 * hold each uuid as a repeated string in field 1. The response must read field 1 as a map from
 * uuid to AccountCard.
 */
package org.elvefen.request.proto

import com.google.protobuf.CodedInputStream
import com.google.protobuf.CodedOutputStream
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertEquals
import org.junit.Test

/** Job E11: the batch card lookup speaks the directory's wire format (uuids out, cards by uuid back). */
class GetAccountCardsTest {
  private val uuid = "8a3c2e36-5b1f-4c47-9a53-2d7e4f0e9c11"

  @Test
  fun requestCarriesTheUuidsAsField1() {
    val bytes = GetAccountCards.Request.newBuilder().addAllUuids(listOf(uuid, "other")).build().toByteArray()
    val input = CodedInputStream.newInstance(bytes)
    val read = mutableListOf<String>()
    while (!input.isAtEnd) {
      // A tag is the field number shifted left by three, or-ed with the wire type; field 1 with
      // length-delimited type 2 gives (1 shl 3) or 2 = 10.
      assertEquals(1 shl 3 or 2, input.readTag())
      read += input.readString()
    }
    assertEquals(listOf(uuid, "other"), read)
  }

  @Test
  fun responseMapsCardsByUuid() {
    val card = AccountCard.newBuilder().setUuid(uuid).build()
    // Protobuf encodes a map entry as a message with the key in field 1 and the value in field 2.
    val entry = ByteArrayOutputStream().also {
      val out = CodedOutputStream.newInstance(it)
      out.writeString(1, uuid)
      out.writeMessage(2, card)
      // CodedOutputStream buffers its writes, so without flush the byte array would be short.
      out.flush()
    }.toByteArray()
    val body = ByteArrayOutputStream().also {
      val out = CodedOutputStream.newInstance(it)
      // Each entry's bytes go into the response's field 1 as a length-delimited value, the same as
      // one element of a map field.
      out.writeByteArray(1, entry)
      out.flush()
    }.toByteArray()
    assertEquals(mapOf(uuid to card), GetAccountCards.Response.parseFrom(body).cardsMap)
  }
}
