package org.elvefen.request.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class GetAccountCardByUuid extends GeneratedMessageLite<GetAccountCardByUuid, GetAccountCardByUuid.Builder>
    implements GetAccountCardByUuidOrBuilder {
  private GetAccountCardByUuid() {
  }

  public static GetAccountCardByUuid parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static GetAccountCardByUuid parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static GetAccountCardByUuid parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static GetAccountCardByUuid parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static GetAccountCardByUuid parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static GetAccountCardByUuid parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static GetAccountCardByUuid parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static GetAccountCardByUuid parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static GetAccountCardByUuid parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static GetAccountCardByUuid parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static GetAccountCardByUuid parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static GetAccountCardByUuid parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(GetAccountCardByUuid prototype) {
    return DEFAULT_INSTANCE.createBuilder(prototype);
  }

  public interface ResponseOrBuilder extends MessageLiteOrBuilder {

     /**
     * <code>AccountCard card = 1;</code>
     */
    AccountCard getCard();

    @Override
    MessageLite getDefaultInstanceForType();

     /**
     * <code>AccountCard card = 1;</code>
     */
    boolean hasCard();

    @Override
    boolean isInitialized();
  }

  public static final class Response extends
      GeneratedMessageLite<
          Response, Response.Builder> implements
      ResponseOrBuilder {
    private Response() {
    }
    public static final int CARD_FIELD_NUMBER = 1;
    private AccountCard card_;
     /**
     * <code>AccountCard card = 1;</code>
     */
    @Override
    public boolean hasCard() {
      return card_ != null;
    }
     /**
     * <code>AccountCard card = 1;</code>
     */
    @Override
    public AccountCard getCard() {
      return card_ == null ? AccountCard.getDefaultInstance() : card_;
    }
     /**
     * <code>AccountCard card = 1;</code>
     */
    private void setCard(AccountCard value) {
      value.getClass();
      card_ = value;
    }
     /**
     * <code>AccountCard card = 1;</code>
     */
    private void mergeCard(AccountCard value) {
      value.getClass();
      if (card_ != null &&
          card_ != AccountCard.getDefaultInstance()) {
        card_ =
            AccountCard.newBuilder(card_).mergeFrom(value).buildPartial();
      } else {
        card_ = value;
      }
    }
     /**
     * <code>AccountCard card = 1;</code>
     */
    private void clearCard() {  card_ = null;
    }

    public static Response parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static Response parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Response parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static Response parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Response parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }
    public static Response parseFrom(
        byte[] data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static Response parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static Response parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Response parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static Response parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static Response parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }
    public static Response parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(Response prototype) {
      return DEFAULT_INSTANCE.createBuilder(prototype);
    }

     
    @Override
    public final Object dynamicMethod(
        MethodToInvoke method,
        Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new Response();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            Object[] objects = new Object[] {
              "card_",
            };
            String info =
                "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\t";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          Parser<Response> parser = PARSER;
          if (parser == null) {
            synchronized (Response.class) {
              parser = PARSER;
              if (parser == null) {
                parser =
                    new DefaultInstanceBasedParser<Response>(
                        DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
        }
        case GET_MEMOIZED_IS_INITIALIZED: {
          return (byte) 1;
        }
        case SET_MEMOIZED_IS_INITIALIZED: {
          return null;
        }
      }
      throw new UnsupportedOperationException();
    }


    private static final Response DEFAULT_INSTANCE;
    static {
      // New instances are implicitly immutable so no need to make
      // immutable.
      DEFAULT_INSTANCE = new Response();
      GeneratedMessageLite.registerDefaultInstance(
          Response.class, DEFAULT_INSTANCE);
    }

    public static Response getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile Parser<Response> PARSER;

    public static Parser<Response> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }

    public static final class Builder extends
        GeneratedMessageLite.Builder<
          Response, Builder> implements
        ResponseOrBuilder {
      // Construct using GetAccountCardByUuid.Response.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }

       /**
       * <code>AccountCard card = 1;</code>
       */
      @Override
      public boolean hasCard() {
        return instance.hasCard();
      }
       /**
       * <code>AccountCard card = 1;</code>
       */
      @Override
      public AccountCard getCard() {
        return instance.getCard();
      }
       /**
       * <code>AccountCard card = 1;</code>
       */
      public Builder setCard(AccountCard value) {
        copyOnWrite();
        instance.setCard(value);
        return this;
        }
       /**
       * <code>AccountCard card = 1;</code>
       */
      public Builder setCard(
          AccountCard.Builder builderForValue) {
        copyOnWrite();
        instance.setCard(builderForValue.build());
        return this;
      }
       /**
       * <code>AccountCard card = 1;</code>
       */
      public Builder mergeCard(AccountCard value) {
        copyOnWrite();
        instance.mergeCard(value);
        return this;
      }
       /**
       * <code>AccountCard card = 1;</code>
       */
      public Builder clearCard() {
        copyOnWrite();
        instance.clearCard();
        return this;
      }
    }

  }


  private static final GetAccountCardByUuid DEFAULT_INSTANCE;
  static {
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = new GetAccountCardByUuid();
    GeneratedMessageLite.registerDefaultInstance(
        GetAccountCardByUuid.class, DEFAULT_INSTANCE);
  }

  public static GetAccountCardByUuid getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile Parser<GetAccountCardByUuid> PARSER;

  public static Parser<GetAccountCardByUuid> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }

   
  @Override
  public final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new GetAccountCardByUuid();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          String info =
              "\u0000\u0000";
          return newMessageInfo(DEFAULT_INSTANCE, info, null);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<GetAccountCardByUuid> parser = PARSER;
        if (parser == null) {
          synchronized (GetAccountCardByUuid.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<GetAccountCardByUuid>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
      }
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
    }
    throw new UnsupportedOperationException();
  }


  public static final class Builder extends
      GeneratedMessageLite.Builder<
        GetAccountCardByUuid, Builder> implements
      GetAccountCardByUuidOrBuilder {
    // Construct using GetAccountCardByUuid.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }
  }

}
