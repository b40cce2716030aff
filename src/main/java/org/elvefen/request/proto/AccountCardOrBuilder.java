package org.elvefen.request.proto;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLiteOrBuilder;

import java.util.List;

/**
 * Read-only view shared by AccountCard and its Builder, which answers every call from the message
 * it is building. String getters return "" rather than null when unset. hasAvatarSizes and
 * hasVirtualProfile report presence; the matching getters return the default instance when absent.
 * getAccountKindValue gives the raw number, which may be outside the enum; getAccountKind maps
 * such numbers to UNRECOGNIZED. The Builder's list getter is unmodifiable.
 */
public interface AccountCardOrBuilder extends
    MessageLiteOrBuilder {

  /**
   * <code>string uuid = 1;</code>
   * @return The uuid.
   */
  String getUuid();
  /**
   * <code>string uuid = 1;</code>
   * @return The bytes for uuid.
   */
  ByteString
      getUuidBytes();

  /**
   * <code>string username = 2;</code>
   * @return The username.
   */
  String getUsername();
  /**
   * <code>string username = 2;</code>
   * @return The bytes for username.
   */
  ByteString
      getUsernameBytes();

  /**
   * <code>string profileName = 3;</code>
   * @return The profileName.
   */
  String getProfileName();
  /**
   * <code>string profileName = 3;</code>
   * @return The bytes for profileName.
   */
  ByteString
      getProfileNameBytes();

  /**
   * <code>AvatarSizes avatarSizes = 4;</code>
   */
  boolean hasAvatarSizes();
  /**
   * <code>AvatarSizes avatarSizes = 4;</code>
   * @return The avatarSizes.
   */
  AvatarSizes getAvatarSizes();

  /**
   * <code>repeated string membershipTypes = 5;</code>
   * @return A list containing the membershipTypes.
   */
  List<String>
      getMembershipTypesList();
  /**
   * <code>repeated string membershipTypes = 5;</code>
   * @return The count of membershipTypes.
   */
  int getMembershipTypesCount();
  /**
   * <code>repeated string membershipTypes = 5;</code>
   * @param index The index of the element to return.
   * @return The membershipTypes at the given index.
   */
  String getMembershipTypes(int index);
  /**
   * <code>repeated string membershipTypes = 5;</code>
   * @param index The index of the value to return.
   * @return The bytes of the membershipTypes at the given index.
   */
  ByteString
      getMembershipTypesBytes(int index);

  /**
   * <code>int32 accountType = 6;</code>
   * @return The accountType.
   */
  int getAccountType();

  /**
   * <code>optional AccountKind accountKind = 7;</code>
   * @return Whether the accountKind field is set.
   */
  boolean hasAccountKind();
  /**
   * <code>optional AccountKind accountKind = 7;</code>
   * @return The enum numeric value on the wire for accountKind.
   */
  int getAccountKindValue();
  /**
   * <code>optional AccountKind accountKind = 7;</code>
   * @return The accountKind.
   */
  AccountKind getAccountKind();

  /**
   * <code>optional VirtualProfile virtualProfile = 8;</code>
   * @return Whether the virtualProfile field is set.
   */
  boolean hasVirtualProfile();
  /**
   * <code>optional VirtualProfile virtualProfile = 8;</code>
   * @return The virtualProfile.
   */
  VirtualProfile getVirtualProfile();
}
