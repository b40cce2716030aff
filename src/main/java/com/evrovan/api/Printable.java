package com.evrovan.api;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.MessageLiteOrBuilder;

public final class Printable {

    public interface PaymentRequestOrBuilder extends
            MessageLiteOrBuilder {
    }

    public static final class PaymentRequest extends
            GeneratedMessageLite<
                    PaymentRequest, PaymentRequest.Builder> implements
            PaymentRequestOrBuilder {
        public static final int PUBLIC_ADDRESS_FIELD_NUMBER = 1;
        private EvroVanAPI.PublicAddress publicAddress_;

        public static final int VALUE_FIELD_NUMBER = 2;
        private long value_;

        public static final int MEMO_FIELD_NUMBER = 3;
        private java.lang.String memo_;

        public static final int TOKEN_ID_FIELD_NUMBER = 4;
        private long tokenId_;

        private PaymentRequest() {
            memo_ = "";
        }

        public boolean hasPublicAddress() {
            return publicAddress_ != null;
        }

        public EvroVanAPI.PublicAddress getPublicAddress() {
            return publicAddress_ == null ? EvroVanAPI.PublicAddress.getDefaultInstance() : publicAddress_;
        }

        private void setPublicAddress(EvroVanAPI.PublicAddress value) {
            value.getClass();
            publicAddress_ = value;

        }

        private void mergePublicAddress(EvroVanAPI.PublicAddress value) {
            value.getClass();
            if (publicAddress_ != null &&
                    publicAddress_ != EvroVanAPI.PublicAddress.getDefaultInstance()) {
                publicAddress_ =
                        EvroVanAPI.PublicAddress.newBuilder(publicAddress_).mergeFrom(value).buildPartial();
            } else {
                publicAddress_ = value;
            }

        }

        private void clearPublicAddress() {
            publicAddress_ = null;

        }

        public long getValue() {
            return value_;
        }

        private void setValue(long value) {

            value_ = value;
        }

        private void clearValue() {

            value_ = 0L;
        }

        public java.lang.String getMemo() {
            return memo_;
        }

        public ByteString getMemoBytes() {
            return ByteString.copyFromUtf8(memo_);
        }

        private void setMemo(
                java.lang.String value) {
            value.getClass();

            memo_ = value;
        }

        private void clearMemo() {

            memo_ = getDefaultInstance().getMemo();
        }

        private void setMemoBytes(
                ByteString value) {
            checkByteStringIsUtf8(value);

            memo_ = value.toStringUtf8();
        }

        public long getTokenId() {
            return tokenId_;
        }

        private void setTokenId(long value) {

            tokenId_ = value;
        }

        private void clearTokenId() {

            tokenId_ = 0L;
        }

        public static PaymentRequest parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PaymentRequest parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PaymentRequest parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PaymentRequest parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PaymentRequest parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PaymentRequest parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PaymentRequest parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PaymentRequest parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PaymentRequest parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static PaymentRequest parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PaymentRequest parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PaymentRequest parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(PaymentRequest prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        public final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new PaymentRequest();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "publicAddress_",
                            "value_",
                            "memo_",
                            "tokenId_",
                    };
                    String info =
                            "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\t\u0002\u0003" +
                                    "\u0003\u0208\u0004\u0003";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<PaymentRequest> parser = PARSER;
                    if (parser == null) {
                        synchronized (PaymentRequest.class) {
                            parser = PARSER;
                            if (parser == null) {
                                PARSER =
                                        parser = new DefaultInstanceBasedParser<PaymentRequest>(
                                                DEFAULT_INSTANCE);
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

        public static PaymentRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static com.google.protobuf.Parser<PaymentRequest> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        PaymentRequest, Builder> implements
                PaymentRequestOrBuilder {
            // Construct using Printable.PaymentRequest.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

        }

        private static final PaymentRequest DEFAULT_INSTANCE = new PaymentRequest();

        static {
            GeneratedMessageLite.registerDefaultInstance(PaymentRequest.class, DEFAULT_INSTANCE);
        }

        private static volatile com.google.protobuf.Parser<PaymentRequest> PARSER;
    }

    public interface TransferPayloadOrBuilder extends
            MessageLiteOrBuilder {
    }

    public static final class TransferPayload extends
            GeneratedMessageLite<
                    TransferPayload, TransferPayload.Builder> implements
            TransferPayloadOrBuilder {
        public static final int ROOT_ENTROPY_FIELD_NUMBER = 1;
        private ByteString rootEntropy_;

        public static final int TX_OUT_PUBLIC_KEY_FIELD_NUMBER = 2;
        private EvroVanAPI.CompressedRistretto txOutPublicKey_;

        public static final int MEMO_FIELD_NUMBER = 3;
        private java.lang.String memo_;

        public static final int BIP39_ENTROPY_FIELD_NUMBER = 4;
        private ByteString bip39Entropy_;

        private TransferPayload() {
            rootEntropy_ = ByteString.EMPTY;
            memo_ = "";
            bip39Entropy_ = ByteString.EMPTY;
        }

        @java.lang.Deprecated
        public ByteString getRootEntropy() {
            return rootEntropy_;
        }

        private void setRootEntropy(ByteString value) {
            value.getClass();

            rootEntropy_ = value;
        }

        private void clearRootEntropy() {

            rootEntropy_ = getDefaultInstance().getRootEntropy();
        }

        public boolean hasTxOutPublicKey() {
            return txOutPublicKey_ != null;
        }

        public EvroVanAPI.CompressedRistretto getTxOutPublicKey() {
            return txOutPublicKey_ == null ? EvroVanAPI.CompressedRistretto.getDefaultInstance() : txOutPublicKey_;
        }

        private void setTxOutPublicKey(EvroVanAPI.CompressedRistretto value) {
            value.getClass();
            txOutPublicKey_ = value;

        }

        private void mergeTxOutPublicKey(EvroVanAPI.CompressedRistretto value) {
            value.getClass();
            if (txOutPublicKey_ != null &&
                    txOutPublicKey_ != EvroVanAPI.CompressedRistretto.getDefaultInstance()) {
                txOutPublicKey_ =
                        EvroVanAPI.CompressedRistretto.newBuilder(txOutPublicKey_).mergeFrom(value).buildPartial();
            } else {
                txOutPublicKey_ = value;
            }

        }

        private void clearTxOutPublicKey() {
            txOutPublicKey_ = null;

        }

        public java.lang.String getMemo() {
            return memo_;
        }

        public ByteString getMemoBytes() {
            return ByteString.copyFromUtf8(memo_);
        }

        private void setMemo(
                java.lang.String value) {
            value.getClass();

            memo_ = value;
        }

        private void clearMemo() {

            memo_ = getDefaultInstance().getMemo();
        }

        private void setMemoBytes(
                ByteString value) {
            checkByteStringIsUtf8(value);

            memo_ = value.toStringUtf8();
        }

        public ByteString getBip39Entropy() {
            return bip39Entropy_;
        }

        private void setBip39Entropy(ByteString value) {
            value.getClass();

            bip39Entropy_ = value;
        }

        private void clearBip39Entropy() {

            bip39Entropy_ = getDefaultInstance().getBip39Entropy();
        }

        public static TransferPayload parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static TransferPayload parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static TransferPayload parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static TransferPayload parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static TransferPayload parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static TransferPayload parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static TransferPayload parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static TransferPayload parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static TransferPayload parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static TransferPayload parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static TransferPayload parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static TransferPayload parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(TransferPayload prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        public final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new TransferPayload();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "rootEntropy_",
                            "txOutPublicKey_",
                            "memo_",
                            "bip39Entropy_",
                    };
                    String info =
                            "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\n\u0002\t" +
                                    "\u0003\u0208\u0004\n";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<TransferPayload> parser = PARSER;
                    if (parser == null) {
                        synchronized (TransferPayload.class) {
                            parser = PARSER;
                            if (parser == null) {
                                PARSER =
                                        parser = new DefaultInstanceBasedParser<TransferPayload>(
                                                DEFAULT_INSTANCE);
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

        public static TransferPayload getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static com.google.protobuf.Parser<TransferPayload> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        TransferPayload, Builder> implements
                TransferPayloadOrBuilder {
            // Construct using Printable.TransferPayload.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

        }

        private static final TransferPayload DEFAULT_INSTANCE = new TransferPayload();

        static {
            GeneratedMessageLite.registerDefaultInstance(TransferPayload.class, DEFAULT_INSTANCE);
        }

        private static volatile com.google.protobuf.Parser<TransferPayload> PARSER;
    }

    public interface PrintableWrapperOrBuilder extends
            MessageLiteOrBuilder {
    }

    public static final class PrintableWrapper extends
            GeneratedMessageLite<
                    PrintableWrapper, PrintableWrapper.Builder> implements
            PrintableWrapperOrBuilder {
        public static final int PUBLIC_ADDRESS_FIELD_NUMBER = 1;
        public static final int PAYMENT_REQUEST_FIELD_NUMBER = 2;
        public static final int TRANSFER_PAYLOAD_FIELD_NUMBER = 3;

        private PrintableWrapper() {
        }

        public WrapperCase getWrapperCase() {
            return WrapperCase.forNumber(
                    wrapperCase_);
        }

        private void clearWrapper() {
            wrapperCase_ = 0;
            wrapper_ = null;
        }

        private int wrapperCase_ = 0;
        private Object wrapper_;

        public boolean hasPublicAddress() {
            return wrapperCase_ == 1;
        }

        public EvroVanAPI.PublicAddress getPublicAddress() {
            if (wrapperCase_ == 1) {
                return (EvroVanAPI.PublicAddress) wrapper_;
            }
            return EvroVanAPI.PublicAddress.getDefaultInstance();
        }

        private void setPublicAddress(EvroVanAPI.PublicAddress value) {
            value.getClass();
            wrapper_ = value;
            wrapperCase_ = 1;
        }

        private void mergePublicAddress(EvroVanAPI.PublicAddress value) {
            value.getClass();
            if (wrapperCase_ == 1 &&
                    wrapper_ != EvroVanAPI.PublicAddress.getDefaultInstance()) {
                wrapper_ = EvroVanAPI.PublicAddress.newBuilder((EvroVanAPI.PublicAddress) wrapper_)
                        .mergeFrom(value).buildPartial();
            } else {
                wrapper_ = value;
            }
            wrapperCase_ = 1;
        }

        private void clearPublicAddress() {
            if (wrapperCase_ == 1) {
                wrapperCase_ = 0;
                wrapper_ = null;
            }
        }

        public boolean hasPaymentRequest() {
            return wrapperCase_ == 2;
        }

        public PaymentRequest getPaymentRequest() {
            if (wrapperCase_ == 2) {
                return (PaymentRequest) wrapper_;
            }
            return PaymentRequest.getDefaultInstance();
        }

        private void setPaymentRequest(PaymentRequest value) {
            value.getClass();
            wrapper_ = value;
            wrapperCase_ = 2;
        }

        private void mergePaymentRequest(PaymentRequest value) {
            value.getClass();
            if (wrapperCase_ == 2 &&
                    wrapper_ != PaymentRequest.getDefaultInstance()) {
                wrapper_ = PaymentRequest.newBuilder((PaymentRequest) wrapper_)
                        .mergeFrom(value).buildPartial();
            } else {
                wrapper_ = value;
            }
            wrapperCase_ = 2;
        }

        private void clearPaymentRequest() {
            if (wrapperCase_ == 2) {
                wrapperCase_ = 0;
                wrapper_ = null;
            }
        }

        public boolean hasTransferPayload() {
            return wrapperCase_ == 3;
        }

        public TransferPayload getTransferPayload() {
            if (wrapperCase_ == 3) {
                return (TransferPayload) wrapper_;
            }
            return TransferPayload.getDefaultInstance();
        }

        private void setTransferPayload(TransferPayload value) {
            value.getClass();
            wrapper_ = value;
            wrapperCase_ = 3;
        }

        private void mergeTransferPayload(TransferPayload value) {
            value.getClass();
            if (wrapperCase_ == 3 &&
                    wrapper_ != TransferPayload.getDefaultInstance()) {
                wrapper_ = TransferPayload.newBuilder((TransferPayload) wrapper_)
                        .mergeFrom(value).buildPartial();
            } else {
                wrapper_ = value;
            }
            wrapperCase_ = 3;
        }

        private void clearTransferPayload() {
            if (wrapperCase_ == 3) {
                wrapperCase_ = 0;
                wrapper_ = null;
            }
        }

        public static PrintableWrapper parseFrom(
                java.nio.ByteBuffer data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PrintableWrapper parseFrom(
                java.nio.ByteBuffer data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PrintableWrapper parseFrom(
                com.google.protobuf.ByteString data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PrintableWrapper parseFrom(
                com.google.protobuf.ByteString data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PrintableWrapper parseFrom(byte[] data)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data);
        }

        public static PrintableWrapper parseFrom(
                byte[] data,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws com.google.protobuf.InvalidProtocolBufferException {
            return parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static PrintableWrapper parseFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PrintableWrapper parseFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PrintableWrapper parseDelimitedFrom(java.io.InputStream input)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static PrintableWrapper parseDelimitedFrom(
                java.io.InputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static PrintableWrapper parseFrom(
                com.google.protobuf.CodedInputStream input)
                throws java.io.IOException {
            return parseFrom(DEFAULT_INSTANCE, input);
        }

        public static PrintableWrapper parseFrom(
                com.google.protobuf.CodedInputStream input,
                com.google.protobuf.ExtensionRegistryLite extensionRegistry)
                throws java.io.IOException {
            return parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(PrintableWrapper prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        public final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new PrintableWrapper();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "wrapper_",
                            "wrapperCase_",
                            EvroVanAPI.PublicAddress.class,
                            PaymentRequest.class,
                            TransferPayload.class,
                    };
                    String info =
                            "\u0000\u0003\u0001\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001<\u0000\u0002<" +
                                    "\u0000\u0003<\u0000";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<PrintableWrapper> parser = PARSER;
                    if (parser == null) {
                        synchronized (PrintableWrapper.class) {
                            parser = PARSER;
                            if (parser == null) {
                                PARSER =
                                        parser = new DefaultInstanceBasedParser<PrintableWrapper>(
                                                DEFAULT_INSTANCE);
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

        public static PrintableWrapper getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        public static com.google.protobuf.Parser<PrintableWrapper> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }

        public enum WrapperCase {
            PUBLIC_ADDRESS(1),
            PAYMENT_REQUEST(2),
            TRANSFER_PAYLOAD(3),
            WRAPPER_NOT_SET(0);
            public final int value;

            WrapperCase(int value) {
                this.value = value;
            }

            /**
             * @param value The number of the enum to look for.
             * @return The enum associated with the given number.
             * @deprecated Use {@link #forNumber(int)} instead.
             */
            @java.lang.Deprecated
            public static WrapperCase valueOf(int value) {
                return forNumber(value);
            }

            public static WrapperCase forNumber(int value) {
                switch (value) {
                    case 1:
                        return PUBLIC_ADDRESS;
                    case 2:
                        return PAYMENT_REQUEST;
                    case 3:
                        return TRANSFER_PAYLOAD;
                    case 0:
                        return WRAPPER_NOT_SET;
                    default:
                        return null;
                }
            }

            public int getNumber() {
                return this.value;
            }
        }

        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        PrintableWrapper, Builder> implements
                PrintableWrapperOrBuilder {
            // Construct using Printable.PrintableWrapper.newBuilder()
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public Builder setPublicAddress(EvroVanAPI.PublicAddress value) {
                copyOnWrite();
                instance.setPublicAddress(value);
                return this;
            }

        }

        private static final PrintableWrapper DEFAULT_INSTANCE = new PrintableWrapper();

        static {
            GeneratedMessageLite.registerDefaultInstance(PrintableWrapper.class, DEFAULT_INSTANCE);
        }

        private static volatile com.google.protobuf.Parser<PrintableWrapper> PARSER;
    }

}
