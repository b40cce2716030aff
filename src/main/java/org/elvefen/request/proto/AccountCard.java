package org.elvefen.request.proto;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class AccountCard extends
    GeneratedMessageLite<AccountCard, AccountCard.Builder> implements
    AccountCardOrBuilder {
  private AccountCard() {
    uuid_ = "";
    username_ = "";
    profileName_ = "";
    membershipTypes_ = emptyProtobufList();
  }
  private int bitField0_;
  public static final int UUID_FIELD_NUMBER = 1;
  private String uuid_;
  /**
   * <code>string uuid = 1;</code>
   * @return The uuid.
   */
  @Override
  public String getUuid() {
    return uuid_;
  }
  /**
   * <code>string uuid = 1;</code>
   * @return The bytes for uuid.
   */
  @Override
  public ByteString
      getUuidBytes() {
    return ByteString.copyFromUtf8(uuid_);
  }
  /**
   * <code>string uuid = 1;</code>
   * @param value The uuid to set.
   */
  private void setUuid(
      String value) {
    value.getClass();
  
    uuid_ = value;
  }
  /**
   * <code>string uuid = 1;</code>
   */
  private void clearUuid() {
    
    uuid_ = getDefaultInstance().getUuid();
  }
  /**
   * <code>string uuid = 1;</code>
   * @param value The bytes for uuid to set.
   */
  private void setUuidBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    uuid_ = value.toStringUtf8();
    
  }

  public static final int USERNAME_FIELD_NUMBER = 2;
  private String username_;
  /**
   * <code>string username = 2;</code>
   * @return The username.
   */
  @Override
  public String getUsername() {
    return username_;
  }
  /**
   * <code>string username = 2;</code>
   * @return The bytes for username.
   */
  @Override
  public ByteString
      getUsernameBytes() {
    return ByteString.copyFromUtf8(username_);
  }
  /**
   * <code>string username = 2;</code>
   * @param value The username to set.
   */
  private void setUsername(
      String value) {
    value.getClass();
  
    username_ = value;
  }
  /**
   * <code>string username = 2;</code>
   */
  private void clearUsername() {
    
    username_ = getDefaultInstance().getUsername();
  }
  /**
   * <code>string username = 2;</code>
   * @param value The bytes for username to set.
   */
  private void setUsernameBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    username_ = value.toStringUtf8();
    
  }

  public static final int PROFILENAME_FIELD_NUMBER = 3;
  private String profileName_;
  /**
   * <code>string profileName = 3;</code>
   * @return The profileName.
   */
  @Override
  public String getProfileName() {
    return profileName_;
  }
  /**
   * <code>string profileName = 3;</code>
   * @return The bytes for profileName.
   */
  @Override
  public ByteString
      getProfileNameBytes() {
    return ByteString.copyFromUtf8(profileName_);
  }
  /**
   * <code>string profileName = 3;</code>
   * @param value The profileName to set.
   */
  private void setProfileName(
      String value) {
    value.getClass();
  
    profileName_ = value;
  }
  /**
   * <code>string profileName = 3;</code>
   */
  private void clearProfileName() {
    
    profileName_ = getDefaultInstance().getProfileName();
  }
  /**
   * <code>string profileName = 3;</code>
   * @param value The bytes for profileName to set.
   */
  private void setProfileNameBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    profileName_ = value.toStringUtf8();
    
  }

  public static final int AVATARSIZES_FIELD_NUMBER = 4;
  private AvatarSizes avatarSizes_;
  /**
   * <code>AvatarSizes avatarSizes = 4;</code>
   */
  @Override
  public boolean hasAvatarSizes() {
    return avatarSizes_ != null;
  }
  /**
   * <code>AvatarSizes avatarSizes = 4;</code>
   * @return The avatarSizes.
   */
  @Override
  public AvatarSizes getAvatarSizes() {
    return avatarSizes_ == null ? AvatarSizes.getDefaultInstance() : avatarSizes_;
  }
  /**
   * <code>AvatarSizes avatarSizes = 4;</code>
   */
  private void setAvatarSizes(AvatarSizes value) {
    value.getClass();
    avatarSizes_ = value;
    
  }
  /**
   * <code>AvatarSizes avatarSizes = 4;</code>
   */
  @SuppressWarnings("ReferenceEquality")
  private void mergeAvatarSizes(AvatarSizes value) {
    value.getClass();
    if (avatarSizes_ != null &&
        avatarSizes_ != AvatarSizes.getDefaultInstance()) {
      avatarSizes_ =
        AvatarSizes.newBuilder(avatarSizes_).mergeFrom(value).buildPartial();
    } else {
      avatarSizes_ = value;
    }
    
  }
  /**
   * <code>AvatarSizes avatarSizes = 4;</code>
   */
  private void clearAvatarSizes() { avatarSizes_ = null;
    
  }

  public static final int MEMBERSHIPTYPES_FIELD_NUMBER = 5;
  private Internal.ProtobufList<String> membershipTypes_;
  /**
   * <code>repeated string membershipTypes = 5;</code>
   * @return A list containing the membershipTypes.
   */
  @Override
  public List<String>
      getMembershipTypesList() {
    return membershipTypes_;
  }
  /**
   * <code>repeated string membershipTypes = 5;</code>
   * @return The count of membershipTypes.
   */
  @Override
  public int getMembershipTypesCount() {
    return membershipTypes_.size();
  }
  /**
   * <code>repeated string membershipTypes = 5;</code>
   * @param index The index of the element to return.
   * @return The membershipTypes at the given index.
   */
  @Override
  public String getMembershipTypes(int index) {
    return membershipTypes_.get(index);
  }
  /**
   * <code>repeated string membershipTypes = 5;</code>
   * @param index The index of the value to return.
   * @return The bytes of the membershipTypes at the given index.
   */
  @Override
  public ByteString
      getMembershipTypesBytes(int index) {
    return ByteString.copyFromUtf8(
        membershipTypes_.get(index));
  }
  private void ensureMembershipTypesIsMutable() {
    Internal.ProtobufList<String> tmp = membershipTypes_;
    if (!tmp.isModifiable()) {
      membershipTypes_ =
          GeneratedMessageLite.mutableCopy(tmp);
    }
  }
  /**
   * <code>repeated string membershipTypes = 5;</code>
   * @param index The index to set the value at.
   * @param value The membershipTypes to set.
   */
  private void setMembershipTypes(
      int index, String value) {
    value.getClass();
  ensureMembershipTypesIsMutable();
    membershipTypes_.set(index, value);
  }
  /**
   * <code>repeated string membershipTypes = 5;</code>
   * @param value The membershipTypes to add.
   */
  private void addMembershipTypes(
      String value) {
    value.getClass();
  ensureMembershipTypesIsMutable();
    membershipTypes_.add(value);
  }
  /**
   * <code>repeated string membershipTypes = 5;</code>
   * @param values The membershipTypes to add.
   */
  private void addAllMembershipTypes(
      Iterable<String> values) {
    ensureMembershipTypesIsMutable();
    AbstractMessageLite.addAll(
        values, membershipTypes_);
  }
  /**
   * <code>repeated string membershipTypes = 5;</code>
   */
  private void clearMembershipTypes() {
    membershipTypes_ = emptyProtobufList();
  }
  /**
   * <code>repeated string membershipTypes = 5;</code>
   * @param value The bytes of the membershipTypes to add.
   */
  private void addMembershipTypesBytes(
      ByteString value) {
    checkByteStringIsUtf8(value);
    ensureMembershipTypesIsMutable();
    membershipTypes_.add(value.toStringUtf8());
  }

  public static final int ACCOUNTTYPE_FIELD_NUMBER = 6;
  private int accountType_;
  /**
   * <code>int32 accountType = 6;</code>
   * @return The accountType.
   */
  @Override
  public int getAccountType() {
    return accountType_;
  }
  /**
   * <code>int32 accountType = 6;</code>
   * @param value The accountType to set.
   */
  private void setAccountType(int value) {
    
    accountType_ = value;
  }
  /**
   * <code>int32 accountType = 6;</code>
   */
  private void clearAccountType() {
    
    accountType_ = 0;
  }

  public static final int ACCOUNTKIND_FIELD_NUMBER = 7;
  private int accountKind_;
  /**
   * <code>optional AccountKind accountKind = 7;</code>
   * @return Whether the accountKind field is set.
   */
  @Override
  public boolean hasAccountKind() {
    return ((bitField0_ & 0x00000001) != 0);
  }
  /**
   * <code>optional AccountKind accountKind = 7;</code>
   * @return The enum numeric value on the wire for accountKind.
   */
  @Override
  public int getAccountKindValue() {
    return accountKind_;
  }
  /**
   * <code>optional AccountKind accountKind = 7;</code>
   * @return The accountKind.
   */
  @Override
  public AccountKind getAccountKind() {
    AccountKind result = AccountKind.forNumber(accountKind_);
    return result == null ? AccountKind.UNRECOGNIZED : result;
  }
  /**
   * <code>optional AccountKind accountKind = 7;</code>
   * @param value The enum numeric value on the wire for accountKind to set.
   */
  private void setAccountKindValue(int value) {
    bitField0_ |= 0x00000001;
    accountKind_ = value;
  }
  /**
   * <code>optional AccountKind accountKind = 7;</code>
   * @param value The accountKind to set.
   */
  private void setAccountKind(AccountKind value) {
    accountKind_ = value.getNumber();
    bitField0_ |= 0x00000001;
  }
  /**
   * <code>optional AccountKind accountKind = 7;</code>
   */
  private void clearAccountKind() {
    bitField0_ = (bitField0_ & ~0x00000001);
    accountKind_ = 0;
  }

  public static final int VIRTUALPROFILE_FIELD_NUMBER = 8;
  private VirtualProfile virtualProfile_;
  /**
   * <code>optional VirtualProfile virtualProfile = 8;</code>
   * @return Whether the virtualProfile field is set.
   */
  @Override
  public boolean hasVirtualProfile() {
    return ((bitField0_ & 0x00000002) != 0);
  }
  /**
   * <code>optional VirtualProfile virtualProfile = 8;</code>
   * @return The virtualProfile.
   */
  @Override
  public VirtualProfile getVirtualProfile() {
    return virtualProfile_ == null ? VirtualProfile.getDefaultInstance() : virtualProfile_;
  }
  /**
   * <code>optional VirtualProfile virtualProfile = 8;</code>
   */
  private void setVirtualProfile(VirtualProfile value) {
    value.getClass();
    virtualProfile_ = value;
    bitField0_ |= 0x00000002;
  }
  /**
   * <code>optional VirtualProfile virtualProfile = 8;</code>
   */
  @SuppressWarnings("ReferenceEquality")
  private void mergeVirtualProfile(VirtualProfile value) {
    value.getClass();
    if (virtualProfile_ != null &&
        virtualProfile_ != VirtualProfile.getDefaultInstance()) {
      virtualProfile_ =
        VirtualProfile.newBuilder(virtualProfile_).mergeFrom(value).buildPartial();
    } else {
      virtualProfile_ = value;
    }
    bitField0_ |= 0x00000002;
  }
  /**
   * <code>optional VirtualProfile virtualProfile = 8;</code>
   */
  private void clearVirtualProfile() {  virtualProfile_ = null;
    bitField0_ = (bitField0_ & ~0x00000002);
  }

  public static AccountCard parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static AccountCard parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static AccountCard parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static AccountCard parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static AccountCard parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data);
  }
  public static AccountCard parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static AccountCard parseFrom(InputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static AccountCard parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static AccountCard parseDelimitedFrom(InputStream input)
      throws IOException {
    return parseDelimitedFrom(DEFAULT_INSTANCE, input);
  }
  public static AccountCard parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return parseDelimitedFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static AccountCard parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input);
  }
  public static AccountCard parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageLite.parseFrom(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static Builder newBuilder() {
    return (Builder) DEFAULT_INSTANCE.createBuilder();
  }
  public static Builder newBuilder(AccountCard prototype) {
    return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
  }

  /**
   * Protobuf type {@code AccountCard}
   */
  public static final class Builder extends
      GeneratedMessageLite.Builder<
        AccountCard, Builder> implements
      AccountCardOrBuilder {
    private Builder() {
      super(DEFAULT_INSTANCE);
    }


    /**
     * <code>string uuid = 1;</code>
     * @return The uuid.
     */
    @Override
    public String getUuid() {
      return instance.getUuid();
    }
    /**
     * <code>string uuid = 1;</code>
     * @return The bytes for uuid.
     */
    @Override
    public ByteString
        getUuidBytes() {
      return instance.getUuidBytes();
    }
    /**
     * <code>string uuid = 1;</code>
     * @param value The uuid to set.
     * @return This builder for chaining.
     */
    public Builder setUuid(
        String value) {
      copyOnWrite();
      instance.setUuid(value);
      return this;
    }
    /**
     * <code>string uuid = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearUuid() {
      copyOnWrite();
      instance.clearUuid();
      return this;
    }
    /**
     * <code>string uuid = 1;</code>
     * @param value The bytes for uuid to set.
     * @return This builder for chaining.
     */
    public Builder setUuidBytes(
        ByteString value) {
      copyOnWrite();
      instance.setUuidBytes(value);
      return this;
    }

    /**
     * <code>string username = 2;</code>
     * @return The username.
     */
    @Override
    public String getUsername() {
      return instance.getUsername();
    }
    /**
     * <code>string username = 2;</code>
     * @return The bytes for username.
     */
    @Override
    public ByteString
        getUsernameBytes() {
      return instance.getUsernameBytes();
    }
    /**
     * <code>string username = 2;</code>
     * @param value The username to set.
     * @return This builder for chaining.
     */
    public Builder setUsername(
        String value) {
      copyOnWrite();
      instance.setUsername(value);
      return this;
    }
    /**
     * <code>string username = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearUsername() {
      copyOnWrite();
      instance.clearUsername();
      return this;
    }
    /**
     * <code>string username = 2;</code>
     * @param value The bytes for username to set.
     * @return This builder for chaining.
     */
    public Builder setUsernameBytes(
        ByteString value) {
      copyOnWrite();
      instance.setUsernameBytes(value);
      return this;
    }

    /**
     * <code>string profileName = 3;</code>
     * @return The profileName.
     */
    @Override
    public String getProfileName() {
      return instance.getProfileName();
    }
    /**
     * <code>string profileName = 3;</code>
     * @return The bytes for profileName.
     */
    @Override
    public ByteString
        getProfileNameBytes() {
      return instance.getProfileNameBytes();
    }
    /**
     * <code>string profileName = 3;</code>
     * @param value The profileName to set.
     * @return This builder for chaining.
     */
    public Builder setProfileName(
        String value) {
      copyOnWrite();
      instance.setProfileName(value);
      return this;
    }
    /**
     * <code>string profileName = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearProfileName() {
      copyOnWrite();
      instance.clearProfileName();
      return this;
    }
    /**
     * <code>string profileName = 3;</code>
     * @param value The bytes for profileName to set.
     * @return This builder for chaining.
     */
    public Builder setProfileNameBytes(
        ByteString value) {
      copyOnWrite();
      instance.setProfileNameBytes(value);
      return this;
    }

    /**
     * <code>AvatarSizes avatarSizes = 4;</code>
     */
    @Override
    public boolean hasAvatarSizes() {
      return instance.hasAvatarSizes();
    }
    /**
     * <code>AvatarSizes avatarSizes = 4;</code>
     * @return The avatarSizes.
     */
    @Override
    public AvatarSizes getAvatarSizes() {
      return instance.getAvatarSizes();
    }
    /**
     * <code>AvatarSizes avatarSizes = 4;</code>
     */
    public Builder setAvatarSizes(AvatarSizes value) {
      copyOnWrite();
      instance.setAvatarSizes(value);
      return this;
      }
    /**
     * <code>AvatarSizes avatarSizes = 4;</code>
     */
    public Builder setAvatarSizes(
        AvatarSizes.Builder builderForValue) {
      copyOnWrite();
      instance.setAvatarSizes(builderForValue.build());
      return this;
    }
    /**
     * <code>AvatarSizes avatarSizes = 4;</code>
     */
    public Builder mergeAvatarSizes(AvatarSizes value) {
      copyOnWrite();
      instance.mergeAvatarSizes(value);
      return this;
    }
    /**
     * <code>AvatarSizes avatarSizes = 4;</code>
     */
    public Builder clearAvatarSizes() {  copyOnWrite();
      instance.clearAvatarSizes();
      return this;
    }

    /**
     * <code>repeated string membershipTypes = 5;</code>
     * @return A list containing the membershipTypes.
     */
    @Override
    public List<String>
        getMembershipTypesList() {
      return java.util.Collections.unmodifiableList(
          instance.getMembershipTypesList());
    }
    /**
     * <code>repeated string membershipTypes = 5;</code>
     * @return The count of membershipTypes.
     */
    @Override
    public int getMembershipTypesCount() {
      return instance.getMembershipTypesCount();
    }
    /**
     * <code>repeated string membershipTypes = 5;</code>
     * @param index The index of the element to return.
     * @return The membershipTypes at the given index.
     */
    @Override
    public String getMembershipTypes(int index) {
      return instance.getMembershipTypes(index);
    }
    /**
     * <code>repeated string membershipTypes = 5;</code>
     * @param index The index of the value to return.
     * @return The bytes of the membershipTypes at the given index.
     */
    @Override
    public ByteString
        getMembershipTypesBytes(int index) {
      return instance.getMembershipTypesBytes(index);
    }
    /**
     * <code>repeated string membershipTypes = 5;</code>
     * @param index The index to set the value at.
     * @param value The membershipTypes to set.
     * @return This builder for chaining.
     */
    public Builder setMembershipTypes(
        int index, String value) {
      copyOnWrite();
      instance.setMembershipTypes(index, value);
      return this;
    }
    /**
     * <code>repeated string membershipTypes = 5;</code>
     * @param value The membershipTypes to add.
     * @return This builder for chaining.
     */
    public Builder addMembershipTypes(
        String value) {
      copyOnWrite();
      instance.addMembershipTypes(value);
      return this;
    }
    /**
     * <code>repeated string membershipTypes = 5;</code>
     * @param values The membershipTypes to add.
     * @return This builder for chaining.
     */
    public Builder addAllMembershipTypes(
        Iterable<String> values) {
      copyOnWrite();
      instance.addAllMembershipTypes(values);
      return this;
    }
    /**
     * <code>repeated string membershipTypes = 5;</code>
     * @return This builder for chaining.
     */
    public Builder clearMembershipTypes() {
      copyOnWrite();
      instance.clearMembershipTypes();
      return this;
    }
    /**
     * <code>repeated string membershipTypes = 5;</code>
     * @param value The bytes of the membershipTypes to add.
     * @return This builder for chaining.
     */
    public Builder addMembershipTypesBytes(
        ByteString value) {
      copyOnWrite();
      instance.addMembershipTypesBytes(value);
      return this;
    }

    /**
     * <code>int32 accountType = 6;</code>
     * @return The accountType.
     */
    @Override
    public int getAccountType() {
      return instance.getAccountType();
    }
    /**
     * <code>int32 accountType = 6;</code>
     * @param value The accountType to set.
     * @return This builder for chaining.
     */
    public Builder setAccountType(int value) {
      copyOnWrite();
      instance.setAccountType(value);
      return this;
    }
    /**
     * <code>int32 accountType = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearAccountType() {
      copyOnWrite();
      instance.clearAccountType();
      return this;
    }

    /**
     * <code>optional AccountKind accountKind = 7;</code>
     * @return Whether the accountKind field is set.
     */
    @Override
    public boolean hasAccountKind() {
      return instance.hasAccountKind();
    }
    /**
     * <code>optional AccountKind accountKind = 7;</code>
     * @return The enum numeric value on the wire for accountKind.
     */
    @Override
    public int getAccountKindValue() {
      return instance.getAccountKindValue();
    }
    /**
     * <code>optional AccountKind accountKind = 7;</code>
     * @param value The enum numeric value on the wire for accountKind to set.
     * @return This builder for chaining.
     */
    public Builder setAccountKindValue(int value) {
      copyOnWrite();
      instance.setAccountKindValue(value);
      return this;
    }
    /**
     * <code>optional AccountKind accountKind = 7;</code>
     * @return The accountKind.
     */
    @Override
    public AccountKind getAccountKind() {
      return instance.getAccountKind();
    }
    /**
     * <code>optional AccountKind accountKind = 7;</code>
     * @param value The accountKind to set.
     * @return This builder for chaining.
     */
    public Builder setAccountKind(AccountKind value) {
      copyOnWrite();
      instance.setAccountKind(value);
      return this;
    }
    /**
     * <code>optional AccountKind accountKind = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearAccountKind() {
      copyOnWrite();
      instance.clearAccountKind();
      return this;
    }

    /**
     * <code>optional VirtualProfile virtualProfile = 8;</code>
     * @return Whether the virtualProfile field is set.
     */
    @Override
    public boolean hasVirtualProfile() {
      return instance.hasVirtualProfile();
    }
    /**
     * <code>optional VirtualProfile virtualProfile = 8;</code>
     * @return The virtualProfile.
     */
    @Override
    public VirtualProfile getVirtualProfile() {
      return instance.getVirtualProfile();
    }
    /**
     * <code>optional VirtualProfile virtualProfile = 8;</code>
     */
    public Builder setVirtualProfile(VirtualProfile value) {
      copyOnWrite();
      instance.setVirtualProfile(value);
      return this;
      }
    /**
     * <code>optional VirtualProfile virtualProfile = 8;</code>
     */
    public Builder setVirtualProfile(
        VirtualProfile.Builder builderForValue) {
      copyOnWrite();
      instance.setVirtualProfile(builderForValue.build());
      return this;
    }
    /**
     * <code>optional VirtualProfile virtualProfile = 8;</code>
     */
    public Builder mergeVirtualProfile(VirtualProfile value) {
      copyOnWrite();
      instance.mergeVirtualProfile(value);
      return this;
    }
    /**
     * <code>optional VirtualProfile virtualProfile = 8;</code>
     */
    public Builder clearVirtualProfile() {  copyOnWrite();
      instance.clearVirtualProfile();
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
        return new AccountCard();
      }
      case NEW_BUILDER: {
        return new Builder();
      }
      case BUILD_MESSAGE_INFO: {
          Object[] objects = new Object[] {
            "bitField0_",
            "uuid_",
            "username_",
            "profileName_",
            "avatarSizes_",
            "membershipTypes_",
            "accountType_",
            "accountKind_",
            "virtualProfile_",
          };
          String info =
              "\u0000\b\u0000\u0001\u0001\b\b\u0000\u0001\u0000\u0001\u0208\u0002\u0208\u0003\u0208" +
              "\u0004\t\u0005\u021a\u0006\u0004\u0007\u100c\u0000\b\u1009\u0001";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        com.google.protobuf.Parser<AccountCard> parser = PARSER;
        if (parser == null) {
          synchronized (AccountCard.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new DefaultInstanceBasedParser<AccountCard>(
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


  private static final AccountCard DEFAULT_INSTANCE;
  static {
    AccountCard defaultInstance = new AccountCard();
    // New instances are implicitly immutable so no need to make
    // immutable.
    DEFAULT_INSTANCE = defaultInstance;
    GeneratedMessageLite.registerDefaultInstance(
      AccountCard.class, defaultInstance);
  }

  public static AccountCard getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static volatile com.google.protobuf.Parser<AccountCard> PARSER;

  public static Parser<AccountCard> parser() {
    return DEFAULT_INSTANCE.getParserForType();
  }
}
