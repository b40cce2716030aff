/*
 * Nano-protobuf message with a repeated nested message in field 1 (a) and a boolean in field 2
 * (b). Sizing and writing follow the same rule: null entries in a are skipped, and b is always
 * emitted, even when false. Parsing appends incoming field-1 items to whatever a already holds.
 * Calling a() resets to the empty array and marks the cached size stale.
 */
package io.appmetrica.analytics.billing.impl;

import io.appmetrica.analytics.protobuf.nano.CodedInputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.InternalNano;
import io.appmetrica.analytics.protobuf.nano.InvalidProtocolBufferNanoException;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.appmetrica.analytics.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class d extends MessageNano {

    /**
     * Shared empty array, created once by b() under the nano library's lock.
     */
    public static volatile d[] f;

    public static final int c_2 = 1;
    public static final int d = 2;
    public static final int e = 3;

    public c[] a;
    public boolean b;

    /**
     * Delegates to a() so a new message starts in the cleared state.
     */
    public d() {
        a();
    }

    public static d[] b() {
        if (f == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (f == null) {
                    f = new d[0];
                }
            }
        }
        return f;
    }

    public d a() {
        a = c.b();
        b = false;
        // The value -1 marks the cached serialized size as stale, so the next size query
        // recomputes it.
        cachedSize = -1;
        return this;
    }

    @Override
    public int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (a != null && a.length > 0) {
            for (int i = 0; i < a.length; i++) {
                c item = a[i];
                if (item != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(1, item);
                }
            }
        }
        // Counted unconditionally, so a false b still adds two bytes: one tag byte and one value
        // byte.
        size += CodedOutputByteBufferNano.computeBoolSize(2, b);
        return size;
    }

    @Override
    public void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (a != null && a.length > 0) {
            for (int i = 0; i < a.length; i++) {
                c item = a[i];
                if (item != null) {
                    output.writeMessage(1, item);
                }
            }
        }
        output.writeBool(2, b);
        super.writeTo(output);
    }

    @Override
    public d mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // Tag 0 means the input has ended.
                case 0:
                    return this;
                // Tag 10 is field 1 with the length-delimited wire type, since (1 << 3) | 2 = 10.
                case 10: {
                    // Counts how many field-1 entries follow in a row, without consuming them, so
                    // the array grows only once.
                    final int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = 0;
                    if (a == null) {
                        i = 0;
                    } else {
                        i = a.length;
                    }
                    c[] newArray = new c[arrayLength + i];
                    if (i != 0) {
                        System.arraycopy(a, 0, newArray, 0, i);
                    }
                    // Reads all but the last new item and consumes each following tag. The last
                    // item is read after the loop, so the tag after the run stays for the outer
                    // readTag. Example: if a has 2 items and 3 arrive, newArray has 5 slots; the
                    // loop fills indices 2 and 3, and the line after the loop fills index 4.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = new c();
                        input.readMessage(newArray[i]);
                        input.readTag();
                    }
                    newArray[i] = new c();
                    input.readMessage(newArray[i]);
                    a = newArray;
                    break;
                }
                // Tag 16 is field 2 as a varint, since (2 << 3) | 0 = 16.
                case 16:
                    b = input.readBool();
                    break;
                default: {
                    // Unknown fields are skipped; a false result, as for an end-group tag, stops
                    // parsing.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
            }
        }
    }

    public static d b(CodedInputByteBufferNano input) throws IOException {
        return new d().mergeFrom(input);
    }

    /**
     * Parses a whole byte array; malformed data raises InvalidProtocolBufferNanoException.
     */
    public static d a(byte[] data) throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new d(), data);
    }
}
