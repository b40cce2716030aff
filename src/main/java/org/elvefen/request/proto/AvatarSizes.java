package org.elvefen.request.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class AvatarSizes extends
    GeneratedMessageLite<AvatarSizes, AvatarSizes.Builder> implements
    AvatarSizesOrBuilder {
  private AvatarSizes() {
  }
  public static final int ORIGINAL_FIELD_NUMBER = 1;
  private AvatarSize original_;
  /**
   * <code>AvatarSize original = 1;</code>
   */
  @Override
  public boolean hasOriginal() {
    return original_ != null;
  }
  /**
   * <code>AvatarSize original = 1;</code>
   */
  @Override
  public AvatarSize getOriginal() {
    return original_ == null ? AvatarSize.getDefaultInstance() : original_;
  }
  /**
   * <code>AvatarSize original = 1;</code>
   */
  private void setOriginal(AvatarSize value) {
    value.getClass();
    original_ = value;
  }
  /**
   * <code>AvatarSize original = 1;</code>
   */
  @SuppressWarnings({"ReferenceEquality"})
  private void mergeOriginal(AvatarSize value) {
    value.getClass();
    if (original_ != null &&
        original_ != AvatarSize.getDefaultInstance()) {
      original_ =
        AvatarSize.newBuilder(original_).mergeFrom(value).buildPartial();
    } else {
      original_ = value;
    }
  }
  /**
   * <code>AvatarSize original = 1;</code>
   */
  private void clearOriginal() {
    original_ = null;
  }

  public static final int LARGE_FIELD_NUMBER = 2;
  private AvatarSize large_;
  /**
   * <code>AvatarSize large = 2;</code>
   */
  @Override
  public boolean hasLarge() {
    return large_ != null;
  }
  /**
   * <code>AvatarSize large = 2;</code>
   */
  @Override
  public AvatarSize getLarge() {
    return large_ == null ? AvatarSize.getDefaultInstance() : large_;
  }
  /**
   * <code>AvatarSize large = 2;</code>
   */
  private void setLarge(AvatarSize value) {
    value.getClass();
    large_ = value;
  }
  /**
   * <code>AvatarSize large = 2;</code>
   */
  @SuppressWarnings({"ReferenceEquality"})
  private void mergeLarge(AvatarSize value) {
    value.getClass();
    if (large_ != null &&
        large_ != AvatarSize.getDefaultInstance()) {
      large_ =
        AvatarSize.newBuilder(large_).mergeFrom(value).buildPartial();
    } else {
      large_ = value;
    }
  }
  /**
   * <code>AvatarSize large = 2;</code>
   */
  private void clearLarge() {
    large_ = null;
  }

  public static final int SMALL_FIELD_NUMBER = 3;
  private AvatarSize small_;
  /**
   * <code>AvatarSize small = 3;</code>
   */
  @Override
  public boolean hasSmall() {
    return small_ != null;
  }
  /**
   * <code>AvatarSize small = 3;</code>
   */
  @Override
  public AvatarSize getSmall() {
    return small_ == null ? AvatarSize.getDefaultInstance() : small_;
  }
  /**
   * <code>AvatarSize small = 3;</code>
   */
  private void setSmall(AvatarSize value) {
    value.getClass();
    small_ = value;
  }
  /**
   * <code>AvatarSize small = 3;</code>
   */
  @SuppressWarnings({"ReferenceEquality"})
  private void mergeSmall(AvatarSize value) {
    value.getClass();
    if (small_ != null &&
        small_ != AvatarSize.getDefaultInstance()) {
      small_ =
        AvatarSize.newBuilder(small_).mergeFrom(value).buildPartial();
    } else {
      small_ = value;
    }
  }
  /**
   * <code>AvatarSize small = 3;</code>
   */
  private void clearSmall() {
    small_ = null;
  }

  public static final int BLUR_FIELD_NUMBER = 4;
  private AvatarSize blur_;
  /**
   * <code>AvatarSize blur = 4;</code>
   */
  @Override
  public boolean hasBlur() {
    return blur_ != null;
  }
  /**
   * <code>AvatarSize blur = 4;</code>
   */
  @Override
  public AvatarSize getBlur() {
    return blur_ == null ? AvatarSize.getDefaultInstance() : blur_;
  }
  /**
   * <code>AvatarSize blur = 4;</code>
   */
  private void setBlur(AvatarSize value) {
    value.getClass();
    blur_ = value;
  }
  /**
   * <code>AvatarSize blur = 4;</code>
   */
  @SuppressWarnings({"ReferenceEquality"})
  private void mergeBlur(AvatarSize value) {
    value.getClass();
    if (blur_ != null &&
        blur_ != AvatarSize.getDefaultInstance()) {
      blur_ =
        AvatarSize.newBuilder(blur_).mergeFrom(value).buildPartial();
    } else {
      blur_ = value;
    }
  }
  /**
   * <code>AvatarSize blur = 4;</code>
   */
  private void clearBlur() {
    blur_ = null;
  }

  public static AvatarSizes parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static AvatarSizes parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static AvatarSizes parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static AvatarSizes parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static AvatarSizes parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
  }
  public static AvatarSizes parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static AvatarSizes parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static AvatarSizes parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static AvatarSizes parseDelimitedFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static AvatarSizes parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static AvatarSizes parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
  }
  public static AvatarSizes parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(AvatarSizes prototype) {
    return DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Protobuf type {@code AvatarSizes}
   */
  public static final class Builder extends
      GeneratedMessageLite.Builder<
        AvatarSizes, Builder> implements
      AvatarSizesOrBuilder {
    // Construct using org.elvefen.request.proto.AvatarSizes.newBuilder()
    private Builder() {
      super(DEFAULT_INSTANCE);
    }

    /**
     * <code>AvatarSize original = 1;</code>
     */
    @Override
    public boolean hasOriginal() {
      return instance.hasOriginal();
    }
    /**
     * <code>AvatarSize original = 1;</code>
     */
    @Override
    public AvatarSize getOriginal() {
      return instance.getOriginal();
    }
    /**
     * <code>AvatarSize original = 1;</code>
     */
    public Builder setOriginal(AvatarSize value) {
      copyOnWrite();
      instance.setOriginal(value);
      return this;
    }
    /**
     * <code>AvatarSize original = 1;</code>
     */
    public Builder setOriginal(
        AvatarSize.Builder builderForValue) {
      copyOnWrite();
      instance.setOriginal(builderForValue.build());
      return this;
    }
    /**
     * <code>AvatarSize original = 1;</code>
     */
    public Builder mergeOriginal(AvatarSize value) {
      copyOnWrite();
      instance.mergeOriginal(value);
      return this;
    }
    /**
     * <code>AvatarSize original = 1;</code>
     */
    public Builder clearOriginal() {
      copyOnWrite();
      instance.clearOriginal();
      return this;
    }

    /**
     * <code>AvatarSize large = 2;</code>
     */
    @Override
    public boolean hasLarge() {
      return instance.hasLarge();
    }
    /**
     * <code>AvatarSize large = 2;</code>
     */
    @Override
    public AvatarSize getLarge() {
      return instance.getLarge();
    }
    /**
     * <code>AvatarSize large = 2;</code>
     */
    public Builder setLarge(AvatarSize value) {
      copyOnWrite();
      instance.setLarge(value);
      return this;
    }
    /**
     * <code>AvatarSize large = 2;</code>
     */
    public Builder setLarge(
        AvatarSize.Builder builderForValue) {
      copyOnWrite();
      instance.setLarge(builderForValue.build());
      return this;
    }
    /**
     * <code>AvatarSize large = 2;</code>
     */
    public Builder mergeLarge(AvatarSize value) {
      copyOnWrite();
      instance.mergeLarge(value);
      return this;
    }
    /**
     * <code>AvatarSize large = 2;</code>
     */
    public Builder clearLarge() {
      copyOnWrite();
      instance.clearLarge();
      return this;
    }

    /**
     * <code>AvatarSize small = 3;</code>
     */
    @Override
    public boolean hasSmall() {
      return instance.hasSmall();
    }
    /**
     * <code>AvatarSize small = 3;</code>
     */
    @Override
    public AvatarSize getSmall() {
      return instance.getSmall();
    }
    /**
     * <code>AvatarSize small = 3;</code>
     */
    public Builder setSmall(AvatarSize value) {
      copyOnWrite();
      instance.setSmall(value);
      return this;
    }
    /**
     * <code>AvatarSize small = 3;</code>
     */
    public Builder setSmall(
        AvatarSize.Builder builderForValue) {
      copyOnWrite();
      instance.setSmall(builderForValue.build());
      return this;
    }
    /**
     * <code>AvatarSize small = 3;</code>
     */
    public Builder mergeSmall(AvatarSize value) {
      copyOnWrite();
      instance.mergeSmall(value);
      return this;
    }
    /**
     * <code>AvatarSize small = 3;</code>
     */
    public Builder clearSmall() {
      copyOnWrite();
      instance.clearSmall();
      return this;
    }

    /**
     * <code>AvatarSize blur = 4;</code>
     */
    @Override
    public boolean hasBlur() {
      return instance.hasBlur();
    }
    /**
     * <code>AvatarSize blur = 4;</code>
     */
    @Override
    public AvatarSize getBlur() {
      return instance.getBlur();
    }
    /**
     * <code>AvatarSize blur = 4;</code>
     */
    public Builder setBlur(AvatarSize value) {
      copyOnWrite();
      instance.setBlur(value);
      return this;
    }
    /**
     * <code>AvatarSize blur = 4;</code>
     */
    public Builder setBlur(
        AvatarSize.Builder builderForValue) {
      copyOnWrite();
      instance.setBlur(builderForValue.build());
      return this;
    }
    /**
     * <code>AvatarSize blur = 4;</code>
     */
    public Builder mergeBlur(AvatarSize value) {
      copyOnWrite();
      instance.mergeBlur(value);
      return this;
    }
    /**
     * <code>AvatarSize blur = 4;</code>
     */
    public Builder clearBlur() {
      copyOnWrite();
      instance.clearBlur();
      return this;
    }
  }
  @Override
  @SuppressWarnings({"unchecked", "fallthrough"})
  public final Object dynamicMethod(
      MethodToInvoke method,
      Object arg0, Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new AvatarSizes();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "original_",
            "large_",
            "small_",
            "blur_",
          };
          String info =
              "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0009\u0002\u0009\u0003\u0009\u0004\u0009";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<AvatarSizes> parser = PARSER;
        if (parser == null) {
          synchronized (AvatarSizes.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<AvatarSizes>(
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


  private static final AvatarSizes DEFAULT_INSTANCE;
  static {
    AvatarSizes defaultInstance = new AvatarSizes();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      AvatarSizes.class, defaultInstance);
  }

  public static AvatarSizes getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<AvatarSizes> PARSER;

  public static Parser<AvatarSizes> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
