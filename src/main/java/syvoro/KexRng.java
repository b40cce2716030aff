package syvoro;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class KexRng {

    public interface KexRngPubkeyOrBuilder extends MessageLiteOrBuilder {
    }

    public interface StoredRngOrBuilder extends MessageLiteOrBuilder {
    }

    public static final class KexRngPubkey extends GeneratedMessageLite<KexRngPubkey, KexRngPubkey.Builder> implements KexRngPubkeyOrBuilder {
        private static final KexRngPubkey DEFAULT_INSTANCE = new KexRngPubkey();
        private static volatile Parser<KexRngPubkey> PARSER = null;
        public static final int PUBKEY_FIELD_NUMBER = 1;
        public static final int VERSION_FIELD_NUMBER = 2;
        private int version_;
        private ByteString pubkey_;

        public static final class Builder extends GeneratedMessageLite.Builder<KexRngPubkey, KexRngPubkey.Builder> implements KexRngPubkeyOrBuilder {
            private Builder() {
                super(KexRngPubkey.DEFAULT_INSTANCE);
            }
        }

        static {
            GeneratedMessageLite.registerDefaultInstance(KexRngPubkey.class, DEFAULT_INSTANCE);
        }

        private KexRngPubkey() {
            this.pubkey_ = ByteString.EMPTY;
        }

        public ByteString getPubkey() {
            return this.pubkey_;
        }

        private void setPubkey(ByteString value) {
            value.getClass();
            this.pubkey_ = value;
        }

        private void clearPubkey() {
            this.pubkey_ = getDefaultInstance().getPubkey();
        }

        public int getVersion() {
            return this.version_;
        }

        private void setVersion(int value) {
            this.version_ = value;
        }

        private void clearVersion() {
            this.version_ = 0;
        }

        public static KexRngPubkey parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return (KexRngPubkey) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KexRngPubkey parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (KexRngPubkey) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static KexRngPubkey parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (KexRngPubkey) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KexRngPubkey parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (KexRngPubkey) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static KexRngPubkey parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (KexRngPubkey) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static KexRngPubkey parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (KexRngPubkey) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static KexRngPubkey parseFrom(InputStream input) throws IOException {
            return (KexRngPubkey) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static KexRngPubkey parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (KexRngPubkey) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static KexRngPubkey parseDelimitedFrom(InputStream input) throws IOException {
            return (KexRngPubkey) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static KexRngPubkey parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (KexRngPubkey) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static KexRngPubkey parseFrom(CodedInputStream input) throws IOException {
            return (KexRngPubkey) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static KexRngPubkey parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (KexRngPubkey) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(KexRngPubkey prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new KexRngPubkey();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\n\u0002\u000b", new Object[]{"pubkey_", "version_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<KexRngPubkey> parser = PARSER;
                    if (parser == null) {
                        synchronized (KexRngPubkey.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return Byte.valueOf((byte) 1);
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static KexRngPubkey getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<KexRngPubkey> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public static final class StoredRng extends GeneratedMessageLite<StoredRng, StoredRng.Builder> implements StoredRngOrBuilder {
        public static final int BUFFER_FIELD_NUMBER = 2;
        public static final int COUNTER_FIELD_NUMBER = 3;
        private static final StoredRng DEFAULT_INSTANCE = new StoredRng();
        private static volatile Parser<StoredRng> PARSER = null;
        public static final int SECRET_FIELD_NUMBER = 1;
        public static final int VERSION_FIELD_NUMBER = 4;
        private ByteString buffer_ = ByteString.EMPTY;
        private long counter_;
        private ByteString secret_ = ByteString.EMPTY;
        private int version_;

        public static final class Builder extends GeneratedMessageLite.Builder<StoredRng, StoredRng.Builder> implements StoredRngOrBuilder {
            private Builder() {
                super(StoredRng.DEFAULT_INSTANCE);
            }
        }

        static {
            GeneratedMessageLite.registerDefaultInstance(StoredRng.class, DEFAULT_INSTANCE);
        }

        private StoredRng() {
        }

        public ByteString getSecret() {
            return this.secret_;
        }

        private void setSecret(ByteString value) {
            value.getClass();
            this.secret_ = value;
        }

        private void clearSecret() {
            this.secret_ = getDefaultInstance().getSecret();
        }

        public ByteString getBuffer() {
            return this.buffer_;
        }

        private void setBuffer(ByteString value) {
            value.getClass();
            this.buffer_ = value;
        }

        private void clearBuffer() {
            this.buffer_ = getDefaultInstance().getBuffer();
        }

        public long getCounter() {
            return this.counter_;
        }

        private void setCounter(long value) {
            this.counter_ = value;
        }

        private void clearCounter() {
            this.counter_ = 0;
        }

        public int getVersion() {
            return this.version_;
        }

        private void setVersion(int value) {
            this.version_ = value;
        }

        private void clearVersion() {
            this.version_ = 0;
        }

        public static StoredRng parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
            return (StoredRng) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static StoredRng parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (StoredRng) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static StoredRng parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return (StoredRng) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static StoredRng parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (StoredRng) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static StoredRng parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return (StoredRng) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
        }

        public static StoredRng parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return (StoredRng) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static StoredRng parseFrom(InputStream input) throws IOException {
            return (StoredRng) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static StoredRng parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (StoredRng) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static StoredRng parseDelimitedFrom(InputStream input) throws IOException {
            return (StoredRng) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static StoredRng parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (StoredRng) GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static StoredRng parseFrom(CodedInputStream input) throws IOException {
            return (StoredRng) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
        }

        public static StoredRng parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return (StoredRng) GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(StoredRng prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE:
                    return new StoredRng();
                case NEW_BUILDER:
                    return new Builder();
                case BUILD_MESSAGE_INFO:
                    return GeneratedMessageLite.newMessageInfo(DEFAULT_INSTANCE, "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\n\u0002\n\u0003\u0003\u0004\u000b", new Object[]{"secret_", "buffer_", "counter_", "version_"});
                case GET_DEFAULT_INSTANCE:
                    return DEFAULT_INSTANCE;
                case GET_PARSER:
                    Parser<StoredRng> parser = PARSER;
                    if (parser == null) {
                        synchronized (StoredRng.class) {
                            parser = PARSER;
                            if (parser == null) {
                                parser = new DefaultInstanceBasedParser<>(DEFAULT_INSTANCE);
                                PARSER = parser;
                            }
                        }
                    }
                    return parser;
                case GET_MEMOIZED_IS_INITIALIZED:
                    return Byte.valueOf((byte) 1);
                case SET_MEMOIZED_IS_INITIALIZED:
                    return null;
                default:
                    throw new UnsupportedOperationException();
            }
        }

        public static StoredRng getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static Parser<StoredRng> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }
}
