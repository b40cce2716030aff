package org.elvefen.request.proto;

/**
 * Protobuf enum {@code VirtualProfileCategory}
 */
public enum VirtualProfileCategory
        implements com.google.protobuf.Internal.EnumLite {
    /**
     * <code>CATEGORY_UNKNOWN = 0;</code>
     */
    CATEGORY_UNKNOWN(0),
    /**
     * <code>SERVICE_ACCOUNT = 1;</code>
     */
    SERVICE_ACCOUNT(1),
    /**
     * <code>BUSINESS_ACCOUNT = 2;</code>
     */
    BUSINESS_ACCOUNT(2),
    /**
     * <code>BOT = 3;</code>
     */
    BOT(3),
    /**
     * <code>MINI_APP = 4;</code>
     */
    MINI_APP(4),
    /**
     * <code>OTHER = 5;</code>
     */
    OTHER(5),
    /**
     * Sentinel for a stored number with no matching constant, e.g. 9; VirtualProfile.getCategory
     * returns it when forNumber gives null, while getCategoryValue still returns 9. Since -1 is
     * absent from forNumber, parsing never yields it.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * <code>CATEGORY_UNKNOWN = 0;</code>
     */
    public static final int CATEGORY_UNKNOWN_VALUE = 0;
    /**
     * <code>SERVICE_ACCOUNT = 1;</code>
     */
    public static final int SERVICE_ACCOUNT_VALUE = 1;
    /**
     * <code>BUSINESS_ACCOUNT = 2;</code>
     */
    public static final int BUSINESS_ACCOUNT_VALUE = 2;
    /**
     * <code>BOT = 3;</code>
     */
    public static final int BOT_VALUE = 3;
    /**
     * <code>MINI_APP = 4;</code>
     */
    public static final int MINI_APP_VALUE = 4;
    /**
     * <code>OTHER = 5;</code>
     */
    public static final int OTHER_VALUE = 5;


    @Override
    public final int getNumber() {
        // This throws for UNRECOGNIZED, so passing that constant to VirtualProfile.setCategory
        // fails; set the raw number with setCategoryValue instead.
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
    public static VirtualProfileCategory valueOf(int value) {
        return forNumber(value);
    }

    /**
     * @param value The numeric wire value of the corresponding enum entry.
     * @return The enum associated with the given numeric wire value.
     */
    public static VirtualProfileCategory forNumber(int value) {
        switch (value) {
            case 0: return CATEGORY_UNKNOWN;
            case 1: return SERVICE_ACCOUNT;
            case 2: return BUSINESS_ACCOUNT;
            case 3: return BOT;
            case 4: return MINI_APP;
            case 5: return OTHER;
            // Returns null rather than UNRECOGNIZED, so each caller picks its own fallback:
            // getCategory maps null to UNRECOGNIZED and isInRange maps it to false.
            default: return null;
        }
    }

    public static com.google.protobuf.Internal.EnumLiteMap<VirtualProfileCategory>
    internalGetValueMap() {
        return internalValueMap;
    }
    private static final com.google.protobuf.Internal.EnumLiteMap<
            VirtualProfileCategory> internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<VirtualProfileCategory>() {
                @Override
                public VirtualProfileCategory findValueByNumber(int number) {
                    return VirtualProfileCategory.forNumber(number);
                }
            };

    public static com.google.protobuf.Internal.EnumVerifier
    internalGetVerifier() {
        return VirtualProfileCategoryVerifier.INSTANCE;
    }

    public static final class VirtualProfileCategoryVerifier implements
            com.google.protobuf.Internal.EnumVerifier {
        static final com.google.protobuf.Internal.EnumVerifier
                INSTANCE = new VirtualProfileCategoryVerifier();

        private VirtualProfileCategoryVerifier() {
        }

        @Override
        public boolean isInRange(int number) {
            // True only for 0 through 5; -1 is false, so UNRECOGNIZED never passes this check.
            return VirtualProfileCategory.forNumber(number) != null;
        }
    }

    private final int value;

    private VirtualProfileCategory(int value) {
        this.value = value;

    }
}
