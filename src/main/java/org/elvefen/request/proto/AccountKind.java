package org.elvefen.request.proto;

import com.google.protobuf.Internal;

/**
 * Protobuf enum {@code AccountKind}
 */
public enum AccountKind
    implements Internal.EnumLite {
  /**
   * <code>REGULAR = 0;</code>
   */
  REGULAR(0),
  /**
   * <code>VIRTUAL = 1;</code>
   */
  VIRTUAL(1),
  /**
   * Stands for any wire number outside 0 and 1. forNumber never returns it, and it has no real
   * number.
   */
  UNRECOGNIZED(-1),
  ;

  /**
   * <code>REGULAR = 0;</code>
   */
  public static final int REGULAR_VALUE = 0;
  /**
   * <code>VIRTUAL = 1;</code>
   */
  public static final int VIRTUAL_VALUE = 1;


  @Override
  public final int getNumber() {
    // Throws rather than returning -1, so an unknown value can never be written back as a real
    // number.
    if (this == UNRECOGNIZED) {
      throw new IllegalArgumentException(
          "Can't get the number of an unknown enum value.");
    }
    return value;
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   * @deprecated Use {@link #forNumber(int)} instead.
   */
  @Deprecated
  public static AccountKind valueOf(int value) {
    return forNumber(value);
  }

  /**
   * @param value The numeric wire value of the corresponding enum entry.
   * @return The enum associated with the given numeric wire value.
   */
  public static AccountKind forNumber(int value) {
    // Unknown numbers give null, e.g. 2 gives null. AccountCard.getAccountKind maps that null to
    // UNRECOGNIZED.
    switch (value) {
      case 0: return REGULAR;
      case 1: return VIRTUAL;
      default: return null;
    }
  }

  public static Internal.EnumLiteMap<AccountKind>
      internalGetValueMap() {
    return internalValueMap;
  }
  private static final Internal.EnumLiteMap<
      AccountKind> internalValueMap =
        new Internal.EnumLiteMap<AccountKind>() {
          @Override
          public AccountKind findValueByNumber(int number) {
            return AccountKind.forNumber(number);
          }
        };

  public static Internal.EnumVerifier 
      internalGetVerifier() {
    return AccountKindVerifier.INSTANCE;
  }

  public static final class AccountKindVerifier implements 
       Internal.EnumVerifier { 
          static final Internal.EnumVerifier           INSTANCE = new AccountKindVerifier();
          private AccountKindVerifier() {}
          @Override
          public boolean isInRange(int number) {
            // Only 0 and 1 are in range, the same set forNumber accepts.
            return AccountKind.forNumber(number) != null;
          }
        };

  private final int value;

  private AccountKind(int value) {
    this.value = value;
  }
}
