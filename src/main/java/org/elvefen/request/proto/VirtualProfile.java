package org.elvefen.request.proto;

/**
 * Protobuf type {@code VirtualProfile}
 */
public final class VirtualProfile extends
        com.google.protobuf.GeneratedMessageLite<
                VirtualProfile, VirtualProfile.Builder> implements
        VirtualProfileOrBuilder {
    private VirtualProfile() {
    }
    public static final int CATEGORY_FIELD_NUMBER = 1;
    private int category_;
    /**
     * <code>.VirtualProfileCategory category = 1;</code>
     * @return The enum numeric value on the wire for category.
     */
    @Override
    @SuppressWarnings("deprecation")
    public int getCategoryValue() {
        return category_;
    }
    /**
     * <code>.VirtualProfileCategory category = 1;</code>
     * @return The category.
     */
    @Override
    @SuppressWarnings("deprecation")
    public VirtualProfileCategory getCategory() {
        VirtualProfileCategory result = VirtualProfileCategory.forNumber(category_);
        return result == null ? VirtualProfileCategory.UNRECOGNIZED : result;
    }
    /**
     * <code>.VirtualProfileCategory category = 1;</code>
     * @param value The enum numeric value on the wire for category to set.
     */
    private void setCategoryValue(int value) {
        category_ = value;
    }
    /**
     * <code>.VirtualProfileCategory category = 1;</code>
     * @param value The category to set.
     */
    private void setCategory(VirtualProfileCategory value) {
        category_ = value.getNumber();

    }
    /**
     * <code>.VirtualProfileCategory category = 1;</code>
     */
    private void clearCategory() {
        category_ = 0;
    }

    public static final int ACCEPTSUSERMESSAGES_FIELD_NUMBER = 2;
    private boolean acceptsUserMessages_;
    /**
     * <code>bool acceptsUserMessages = 2;</code>
     * @return The acceptsUserMessages.
     */
    @Override
    @SuppressWarnings("deprecation")
    public boolean getAcceptsUserMessages() {
        return acceptsUserMessages_;
    }
    /**
     * <code>bool acceptsUserMessages = 2;</code>
     * @param value The acceptsUserMessages to set.
     */
    private void setAcceptsUserMessages(boolean value) {

        acceptsUserMessages_ = value;
    }
    /**
     * <code>bool acceptsUserMessages = 2;</code>
     */
    private void clearAcceptsUserMessages() {

        acceptsUserMessages_ = false;
    }

    public static final int LOCALIZEDSTATUSLABEL_FIELD_NUMBER = 3;
    public static final class LocalizedStatusLabelDefaultEntryHolder {
        static final com.google.protobuf.MapEntryLite<
                String, String> defaultEntry =
                com.google.protobuf.MapEntryLite
                        .<String, String>newDefaultInstance(
                                com.google.protobuf.WireFormat.FieldType.STRING,
                                "",
                                com.google.protobuf.WireFormat.FieldType.STRING,
                                "");

        private LocalizedStatusLabelDefaultEntryHolder() {
        }
    }
    private com.google.protobuf.MapFieldLite<
            String, String> localizedStatusLabel_ =
            com.google.protobuf.MapFieldLite.emptyMapField();
    private com.google.protobuf.MapFieldLite<String, String>
    internalGetLocalizedStatusLabel() {
        return localizedStatusLabel_;
    }
    private com.google.protobuf.MapFieldLite<String, String>
    internalGetMutableLocalizedStatusLabel() {
        if (!localizedStatusLabel_.isMutable()) {
            localizedStatusLabel_ = localizedStatusLabel_.mutableCopy();
        }
        return localizedStatusLabel_;
    }

    @Override
    public int getLocalizedStatusLabelCount() {
        return internalGetLocalizedStatusLabel().size();
    }
    /**
     * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
     */

    @Override
    public boolean containsLocalizedStatusLabel(
            String key) {
        key.getClass();
        return internalGetLocalizedStatusLabel().containsKey(key);
    }
    /**
     * Use {@link #getLocalizedStatusLabelMap()} instead.
     */
    @Override
    @Deprecated
    public java.util.Map<String, String> getLocalizedStatusLabel() {
        return getLocalizedStatusLabelMap();
    }
    /**
     * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
     */
    @Override
    public java.util.Map<String, String> getLocalizedStatusLabelMap() {
        return java.util.Collections.unmodifiableMap(
                internalGetLocalizedStatusLabel());
    }
    /**
     * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
     */
    @Override

    public String getLocalizedStatusLabelOrDefault(
            String key,
            String defaultValue) {
        key.getClass();
        java.util.Map<String, String> map =
                internalGetLocalizedStatusLabel();
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }
    /**
     * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
     */
    @Override
    public String getLocalizedStatusLabelOrThrow(
            String key) {
        key.getClass();
        java.util.Map<String, String> map =
                internalGetLocalizedStatusLabel();
        if (!map.containsKey(key)) {
            throw new IllegalArgumentException();
        }
        return map.get(key);
    }
    private java.util.Map<String, String>
    getMutableLocalizedStatusLabelMap() {
        return internalGetMutableLocalizedStatusLabel();
    }

    public static VirtualProfile parseFrom(
            java.nio.ByteBuffer data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static VirtualProfile parseFrom(
            java.nio.ByteBuffer data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static VirtualProfile parseFrom(
            com.google.protobuf.ByteString data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static VirtualProfile parseFrom(
            com.google.protobuf.ByteString data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static VirtualProfile parseFrom(byte[] data)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data);
    }
    public static VirtualProfile parseFrom(
            byte[] data,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws com.google.protobuf.InvalidProtocolBufferException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static VirtualProfile parseFrom(java.io.InputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static VirtualProfile parseFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static VirtualProfile parseDelimitedFrom(java.io.InputStream input)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static VirtualProfile parseDelimitedFrom(
            java.io.InputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }
    public static VirtualProfile parseFrom(
            com.google.protobuf.CodedInputStream input)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input);
    }
    public static VirtualProfile parseFrom(
            com.google.protobuf.CodedInputStream input,
            com.google.protobuf.ExtensionRegistryLite extensionRegistry)
            throws java.io.IOException {
        return com.google.protobuf.GeneratedMessageLite.parseFrom(
                DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
        return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(VirtualProfile prototype) {
        return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code VirtualProfile}
     */
    public static final class Builder extends
            com.google.protobuf.GeneratedMessageLite.Builder<
                    VirtualProfile, Builder> implements
            VirtualProfileOrBuilder {
        // Construct using org.elvefen.request.proto.VirtualProfile.newBuilder()
        private Builder() {
            super(DEFAULT_INSTANCE);
        }


        /**
         * <code>.VirtualProfileCategory category = 1;</code>
         * @return The enum numeric value on the wire for category.
         */
        @Override
        public int getCategoryValue() {
            return instance.getCategoryValue();
        }
        /**
         * <code>.VirtualProfileCategory category = 1;</code>
         * @param value The enum numeric value on the wire for category to set.
         * @return This builder for chaining.
         */
        public Builder setCategoryValue(int value) {
            copyOnWrite();
            instance.setCategoryValue(value);
            return this;
        }
        /**
         * <code>.VirtualProfileCategory category = 1;</code>
         * @return The category.
         */
        @Override
        public VirtualProfileCategory getCategory() {
            return instance.getCategory();
        }
        /**
         * <code>.VirtualProfileCategory category = 1;</code>
         * @param value The category to set.
         * @return This builder for chaining.
         */
        public Builder setCategory(VirtualProfileCategory value) {
            copyOnWrite();
            instance.setCategory(value);
            return this;
        }
        /**
         * <code>.VirtualProfileCategory category = 1;</code>
         * @return This builder for chaining.
         */
        public Builder clearCategory() {
            copyOnWrite();
            instance.clearCategory();
            return this;
        }

        /**
         * <code>bool acceptsUserMessages = 2;</code>
         * @return The acceptsUserMessages.
         */
        @Override
        public boolean getAcceptsUserMessages() {
            return instance.getAcceptsUserMessages();
        }
        /**
         * <code>bool acceptsUserMessages = 2;</code>
         * @param value The acceptsUserMessages to set.
         * @return This builder for chaining.
         */
        public Builder setAcceptsUserMessages(boolean value) {
            copyOnWrite();
            instance.setAcceptsUserMessages(value);
            return this;
        }
        /**
         * <code>bool acceptsUserMessages = 2;</code>
         * @return This builder for chaining.
         */
        public Builder clearAcceptsUserMessages() {
            copyOnWrite();
            instance.clearAcceptsUserMessages();
            return this;
        }


        @Override
        public int getLocalizedStatusLabelCount() {
            return instance.getLocalizedStatusLabelMap().size();
        }
        /**
         * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
         */
        @Override

        public boolean containsLocalizedStatusLabel(
                String key) {
            key.getClass();
            return instance.getLocalizedStatusLabelMap().containsKey(key);
        }

        public Builder clearLocalizedStatusLabel() {
            copyOnWrite();
            instance.getMutableLocalizedStatusLabelMap().clear();
            return this;
        }
        /**
         * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
         */

        public Builder removeLocalizedStatusLabel(
                String key) {
            key.getClass();
            copyOnWrite();
            instance.getMutableLocalizedStatusLabelMap().remove(key);
            return this;
        }
        /**
         * Use {@link #getLocalizedStatusLabelMap()} instead.
         */
        @Override
        @Deprecated
        public java.util.Map<String, String> getLocalizedStatusLabel() {
            return getLocalizedStatusLabelMap();
        }
        /**
         * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
         */
        @Override
        public java.util.Map<String, String> getLocalizedStatusLabelMap() {
            return java.util.Collections.unmodifiableMap(
                    instance.getLocalizedStatusLabelMap());
        }
        /**
         * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
         */
        @Override

        public String getLocalizedStatusLabelOrDefault(
                String key,
                String defaultValue) {
            key.getClass();
            java.util.Map<String, String> map =
                    instance.getLocalizedStatusLabelMap();
            return map.containsKey(key) ? map.get(key) : defaultValue;
        }
        /**
         * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
         */
        @Override

        public String getLocalizedStatusLabelOrThrow(
                String key) {
            key.getClass();
            java.util.Map<String, String> map =
                    instance.getLocalizedStatusLabelMap();
            if (!map.containsKey(key)) {
                throw new IllegalArgumentException();
            }
            return map.get(key);
        }

        public Builder putLocalizedStatusLabel(
                String key,
                String value) {
            key.getClass();
            value.getClass();
            copyOnWrite();
            instance.getMutableLocalizedStatusLabelMap().put(key, value);
            return this;
        }
        /**
         * <code>map&lt;string, string&gt; localizedStatusLabel = 3;</code>
         */

        public Builder putAllLocalizedStatusLabel(
                java.util.Map<String, String> values) {
            copyOnWrite();
            instance.getMutableLocalizedStatusLabelMap().putAll(values);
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
                return new VirtualProfile();
            }
            case NEW_BUILDER: {
                return new Builder();
            }
            case BUILD_MESSAGE_INFO: {
                Object[] objects = new Object[] {
                        "category_",
                        "acceptsUserMessages_",
                        "localizedStatusLabel_",
                        LocalizedStatusLabelDefaultEntryHolder.defaultEntry,
                };
                String info =
                        "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0001\u0000\u0000\u0001\f\u0002\u0007" +
                                "\u00032";
                return newMessageInfo(DEFAULT_INSTANCE, info, objects);
            }
            case GET_DEFAULT_INSTANCE: {
                return DEFAULT_INSTANCE;
            }
            case GET_PARSER: {
                com.google.protobuf.Parser<VirtualProfile> parser = PARSER;
                if (parser == null) {
                    synchronized (VirtualProfile.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser =
                                    new DefaultInstanceBasedParser<VirtualProfile>(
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


    private static final VirtualProfile DEFAULT_INSTANCE;
    static {
        // New instances are implicitly initialized to their default values, so we don't
        // need to do anything.
        VirtualProfile defaultInstance = new VirtualProfile();
        DEFAULT_INSTANCE = defaultInstance;
        com.google.protobuf.GeneratedMessageLite.registerDefaultInstance(
                VirtualProfile.class, defaultInstance);
    }

    public static VirtualProfile getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<VirtualProfile> PARSER;

    public static com.google.protobuf.Parser<VirtualProfile> parser() {
        return DEFAULT_INSTANCE.getParserForType();
    }
}
