package org.elvefen.request.proto;

import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The batch account-card lookup of the social directory (protobuf-lite, in the form of its
 * neighbours GetAccountCardByUuid and AccountCard):
 * <pre>
 * message GetAccountCards {
 *   message Request  { repeated string uuids = 1; }
 *   message Response { map&lt;string, AccountCard&gt; cards = 1; }  // keyed by uuid
 * }
 * </pre>
 */
public final class GetAccountCards {
  private GetAccountCards() {
  }

  public static final class Request extends GeneratedMessageLite<Request, Request.Builder> {
    public static final int UUIDS_FIELD_NUMBER = 1;

    private Internal.ProtobufList<String> uuids_ = GeneratedMessageLite.emptyProtobufList();

    private Request() {
    }

    public List<String> getUuidsList() {
      return uuids_;
    }

    private void ensureUuidsIsMutable() {
      if (!uuids_.isModifiable()) {
        uuids_ = GeneratedMessageLite.mutableCopy(uuids_);
      }
    }

    private void addAllUuids(Iterable<String> values) {
      ensureUuidsIsMutable();
      com.google.protobuf.AbstractMessageLite.addAll(values, uuids_);
    }

    public static Request parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE:
          return new Request();
        case NEW_BUILDER:
          return new Builder();
        case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] { "uuids_" };
          // proto3, one repeated string field (number 1, UTF-8 checked).
          String info = "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u021a";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE:
          return DEFAULT_INSTANCE;
        case GET_PARSER: {
          Parser<Request> parser = PARSER;
          if (parser == null) {
            synchronized (Request.class) {
              parser = PARSER;
              if (parser == null) {
                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED:
          return (byte) 1;
        case SET_MEMOIZED_IS_INITIALIZED:
          return null;
      }
      throw new UnsupportedOperationException();
    }

    private static final Request DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new Request();
      GeneratedMessageLite.registerDefaultInstance(Request.class, DEFAULT_INSTANCE);
    }

    private static volatile Parser<Request> PARSER;

    public static final class Builder extends GeneratedMessageLite.Builder<Request, Builder> {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

      public Builder addAllUuids(Iterable<String> values) {
        copyOnWrite();
        instance.addAllUuids(values);
        return this;
      }
    }
  }

  public static final class Response extends GeneratedMessageLite<Response, Response.Builder> {
    public static final int CARDS_FIELD_NUMBER = 1;

    private static final class CardsDefaultEntryHolder {
      static final MapEntryLite<String, AccountCard> defaultEntry =
          MapEntryLite.newDefaultInstance(WireFormat.FieldType.STRING, "", WireFormat.FieldType.MESSAGE, AccountCard.getDefaultInstance());
    }

    private MapFieldLite<String, AccountCard> cards_ = MapFieldLite.emptyMapField();

    private Response() {
    }

    /** The cards found, by uuid; a uuid without a social account is absent. */
    public Map<String, AccountCard> getCardsMap() {
      return Collections.unmodifiableMap(cards_);
    }

    public static Response parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    protected final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE:
          return new Response();
        case NEW_BUILDER:
          return new Builder();
        case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] { "cards_", CardsDefaultEntryHolder.defaultEntry };
          // proto3, one map field (number 1).
          String info = "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0001\u0000\u0000\u00012";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE:
          return DEFAULT_INSTANCE;
        case GET_PARSER: {
          Parser<Response> parser = PARSER;
          if (parser == null) {
            synchronized (Response.class) {
              parser = PARSER;
              if (parser == null) {
                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED:
          return (byte) 1;
        case SET_MEMOIZED_IS_INITIALIZED:
          return null;
      }
      throw new UnsupportedOperationException();
    }

    private static final Response DEFAULT_INSTANCE;
    static {
      DEFAULT_INSTANCE = new Response();
      GeneratedMessageLite.registerDefaultInstance(Response.class, DEFAULT_INSTANCE);
    }

    private static volatile Parser<Response> PARSER;

    public static final class Builder extends GeneratedMessageLite.Builder<Response, Builder> {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }
    }
  }
}
