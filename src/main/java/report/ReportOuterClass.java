package report;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.evrovan.api.EvroVanAPI;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Protobuf-lite messages used to request and receive fog reports.
 */
public final class ReportOuterClass {
    public interface ReportResponseOrBuilder extends
            MessageLiteOrBuilder {
    }

    public static final class ReportResponse extends
            GeneratedMessageLite<
                    ReportResponse, ReportResponse.Builder> implements
            ReportResponseOrBuilder {
        private ReportResponse() {
            reports_ = emptyProtobufList();
            chain_ = emptyProtobufList();
            signature_ = ByteString.EMPTY;
        }

        public static final int REPORTS_FIELD_NUMBER = 1;
        private Internal.ProtobufList<Report> reports_;

        public List<Report> getReportsList() {
            return reports_;
        }

        public List<? extends ReportOrBuilder>
        getReportsOrBuilderList() {
            return reports_;
        }

        public int getReportsCount() {
            return reports_.size();
        }

        public Report getReports(int index) {
            return reports_.get(index);
        }

        public ReportOrBuilder getReportsOrBuilder(
                int index) {
            return reports_.get(index);
        }

        private void ensureReportsIsMutable() {
            Internal.ProtobufList<Report> tmp = reports_;
            if (!tmp.isModifiable()) {
                reports_ =
                        GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setReports(
                int index, Report value) {
            value.getClass();
            ensureReportsIsMutable();
            reports_.set(index, value);
        }

        private void addReports(Report value) {
            value.getClass();
            ensureReportsIsMutable();
            reports_.add(value);
        }

        private void addReports(
                int index, Report value) {
            value.getClass();
            ensureReportsIsMutable();
            reports_.add(index, value);
        }

        private void addAllReports(
                Iterable<? extends Report> values) {
            ensureReportsIsMutable();
            AbstractMessageLite.addAll(
                    values, reports_);
        }

        private void clearReports() {
            reports_ = emptyProtobufList();
        }

        private void removeReports(int index) {
            ensureReportsIsMutable();
            reports_.remove(index);
        }

        public static final int CHAIN_FIELD_NUMBER = 2;
        private Internal.ProtobufList<ByteString> chain_;

        public List<ByteString>
        getChainList() {
            return chain_;
        }

        public int getChainCount() {
            return chain_.size();
        }

        public ByteString getChain(int index) {
            return chain_.get(index);
        }

        private void ensureChainIsMutable() {
            Internal.ProtobufList<ByteString> tmp = chain_;
            if (!tmp.isModifiable()) {
                chain_ =
                        GeneratedMessageLite.mutableCopy(tmp);
            }
        }

        private void setChain(
                int index, ByteString value) {
            value.getClass();
            ensureChainIsMutable();
            chain_.set(index, value);
        }

        private void addChain(ByteString value) {
            value.getClass();
            ensureChainIsMutable();
            chain_.add(value);
        }

        private void addAllChain(
                Iterable<? extends ByteString> values) {
            ensureChainIsMutable();
            AbstractMessageLite.addAll(
                    values, chain_);
        }

        private void clearChain() {
            chain_ = emptyProtobufList();
        }

        public static final int SIGNATURE_FIELD_NUMBER = 3;
        private ByteString signature_;

        public ByteString getSignature() {
            return signature_;
        }

        private void setSignature(ByteString value) {
            value.getClass();

            signature_ = value;
        }

        private void clearSignature() {

            signature_ = getDefaultInstance().getSignature();
        }

        public static ReportResponse parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ReportResponse parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ReportResponse parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ReportResponse parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ReportResponse parseFrom(
                byte[] data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ReportResponse parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ReportResponse parseFrom(java.io.InputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static ReportResponse parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ReportResponse parseDelimitedFrom(java.io.InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static ReportResponse parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ReportResponse parseFrom(CodedInputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static ReportResponse parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(ReportResponse prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        ReportResponse, Builder> implements
                ReportResponseOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public List<Report> getReportsList() {
                return Collections.unmodifiableList(
                        instance.getReportsList());
            }

            public int getReportsCount() {
                return instance.getReportsCount();
            }

            public Report getReports(int index) {
                return instance.getReports(index);
            }

            public Builder setReports(
                    int index, Report value) {
                copyOnWrite();
                instance.setReports(index, value);
                return this;
            }

            public Builder addReports(Report value) {
                copyOnWrite();
                instance.addReports(value);
                return this;
            }

            public Builder addReports(
                    int index, Report value) {
                copyOnWrite();
                instance.addReports(index, value);
                return this;
            }

            public Builder addAllReports(
                    Iterable<? extends Report> values) {
                copyOnWrite();
                instance.addAllReports(values);
                return this;
            }

            public Builder clearReports() {
                copyOnWrite();
                instance.clearReports();
                return this;
            }

            public Builder removeReports(int index) {
                copyOnWrite();
                instance.removeReports(index);
                return this;
            }

            public List<ByteString>
            getChainList() {
                return Collections.unmodifiableList(
                        instance.getChainList());
            }

            public int getChainCount() {
                return instance.getChainCount();
            }

            public ByteString getChain(int index) {
                return instance.getChain(index);
            }

            public Builder setChain(
                    int index, ByteString value) {
                copyOnWrite();
                instance.setChain(index, value);
                return this;
            }

            public Builder addChain(ByteString value) {
                copyOnWrite();
                instance.addChain(value);
                return this;
            }

            public Builder addAllChain(
                    Iterable<? extends ByteString> values) {
                copyOnWrite();
                instance.addAllChain(values);
                return this;
            }

            public Builder clearChain() {
                copyOnWrite();
                instance.clearChain();
                return this;
            }

            public ByteString getSignature() {
                return instance.getSignature();
            }

            public Builder setSignature(ByteString value) {
                copyOnWrite();
                instance.setSignature(value);
                return this;
            }

            public Builder clearSignature() {
                copyOnWrite();
                instance.clearSignature();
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
                    return new ReportResponse();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "reports_",
                            Report.class,
                            "chain_",
                            "signature_",
                    };
                    // Encoded field layout read by the protobuf-lite runtime
                    String info =
                            "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0002\u0000" +
                                    "\u0001\u001b\u0002\u001c\u0003\n";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<ReportResponse> parser = PARSER;
                    if (parser == null) {
                        synchronized (ReportResponse.class) {
                            parser = PARSER;
                            if (parser == null) {
                                PARSER =
                                        parser =
                                                new DefaultInstanceBasedParser<ReportResponse>(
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


        private static final ReportResponse DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new ReportResponse();
            GeneratedMessageLite.registerDefaultInstance(
                    ReportResponse.class, DEFAULT_INSTANCE);
        }

        public static ReportResponse getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<ReportResponse> PARSER;

        public static com.google.protobuf.Parser<ReportResponse> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface ReportOrBuilder extends
            MessageLiteOrBuilder {
    }

    public static final class Report extends
            GeneratedMessageLite<
                    Report, Report.Builder> implements
            ReportOrBuilder {
        private Report() {
            fogReportId_ = "";
        }

        public static final int FOG_REPORT_ID_FIELD_NUMBER = 1;
        private String fogReportId_;

        public String getFogReportId() {
            return fogReportId_;
        }

        public ByteString
        getFogReportIdBytes() {
            return ByteString.copyFromUtf8(fogReportId_);
        }

        private void setFogReportId(
                String value) {
            value.getClass();

            fogReportId_ = value;
        }

        private void clearFogReportId() {

            fogReportId_ = getDefaultInstance().getFogReportId();
        }

        private void setFogReportIdBytes(
                ByteString value) {
            checkByteStringIsUtf8(value);
            fogReportId_ = value.toStringUtf8();

        }

        public static final int REPORT_FIELD_NUMBER = 2;
        private EvroVanAPI.VerificationReport report_;

        public boolean hasReport() {
            return report_ != null;
        }

        public EvroVanAPI.VerificationReport getReport() {
            return report_ == null ? EvroVanAPI.VerificationReport.getDefaultInstance() : report_;
        }

        private void setReport(EvroVanAPI.VerificationReport value) {
            value.getClass();
            report_ = value;

        }

        @SuppressWarnings("ReferenceEquality")
        private void mergeReport(EvroVanAPI.VerificationReport value) {
            value.getClass();
            if (report_ != null &&
                    report_ != EvroVanAPI.VerificationReport.getDefaultInstance()) {
                report_ =
                        EvroVanAPI.VerificationReport.newBuilder(report_).mergeFrom(value).buildPartial();
            } else {
                report_ = value;
            }

        }

        private void clearReport() {
            report_ = null;

        }

        public static final int PUBKEY_EXPIRY_FIELD_NUMBER = 3;
        private long pubkeyExpiry_;

        public long getPubkeyExpiry() {
            return pubkeyExpiry_;
        }

        private void setPubkeyExpiry(long value) {

            pubkeyExpiry_ = value;
        }

        private void clearPubkeyExpiry() {

            pubkeyExpiry_ = 0L;
        }

        public static Report parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Report parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Report parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Report parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Report parseFrom(
                byte[] data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static Report parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static Report parseFrom(java.io.InputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static Report parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Report parseDelimitedFrom(java.io.InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static Report parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Report parseFrom(CodedInputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static Report parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(Report prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        Report, Builder> implements
                ReportOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }

            public String getFogReportId() {
                return instance.getFogReportId();
            }

            public ByteString
            getFogReportIdBytes() {
                return instance.getFogReportIdBytes();
            }

            public Builder setFogReportId(
                    String value) {
                copyOnWrite();
                instance.setFogReportId(value);
                return this;
            }

            public Builder clearFogReportId() {
                copyOnWrite();
                instance.clearFogReportId();
                return this;
            }

            public Builder setFogReportIdBytes(
                    ByteString value) {
                copyOnWrite();
                instance.setFogReportIdBytes(value);
                return this;
            }

            public boolean hasReport() {
                return instance.hasReport();
            }

            public EvroVanAPI.VerificationReport getReport() {
                return instance.getReport();
            }

            public Builder setReport(EvroVanAPI.VerificationReport value) {
                copyOnWrite();
                instance.setReport(value);
                return this;
            }

            public Builder setReport(
                    EvroVanAPI.VerificationReport.Builder builderForValue) {
                copyOnWrite();
                instance.setReport(builderForValue.build());
                return this;
            }

            public Builder mergeReport(EvroVanAPI.VerificationReport value) {
                copyOnWrite();
                instance.mergeReport(value);
                return this;
            }

            public Builder clearReport() {
                copyOnWrite();
                instance.clearReport();
                return this;
            }

            public long getPubkeyExpiry() {
                return instance.getPubkeyExpiry();
            }

            public Builder setPubkeyExpiry(long value) {
                copyOnWrite();
                instance.setPubkeyExpiry(value);
                return this;
            }

            public Builder clearPubkeyExpiry() {
                copyOnWrite();
                instance.clearPubkeyExpiry();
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
                    return new Report();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    Object[] objects = new Object[]{
                            "fogReportId_",
                            "report_",
                            "pubkeyExpiry_",
                    };
                    // Encoded field layout read by the protobuf-lite runtime
                    String info =
                            "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000" +
                                    "\u0001\u0208\u0002\t\u0003\u0005";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<Report> parser = PARSER;
                    if (parser == null) {
                        synchronized (Report.class) {
                            parser = PARSER;
                            if (parser == null) {
                                PARSER =
                                        parser =
                                                new DefaultInstanceBasedParser<Report>(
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


        private static final Report DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new Report();
            GeneratedMessageLite.registerDefaultInstance(
                    Report.class, DEFAULT_INSTANCE);
        }

        public static Report getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<Report> PARSER;

        public static com.google.protobuf.Parser<Report> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }

    public interface ReportRequestOrBuilder extends
            MessageLiteOrBuilder {
    }

    public static final class ReportRequest extends
            GeneratedMessageLite<
                    ReportRequest, ReportRequest.Builder> implements
            ReportRequestOrBuilder {
        private ReportRequest() {
        }

        public static ReportRequest parseFrom(
                ByteBuffer data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ReportRequest parseFrom(
                ByteBuffer data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ReportRequest parseFrom(
                ByteString data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ReportRequest parseFrom(
                ByteString data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ReportRequest parseFrom(
                byte[] data)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data);
        }

        public static ReportRequest parseFrom(
                byte[] data,
                ExtensionRegistryLite extensionRegistry)
                throws InvalidProtocolBufferException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, data, extensionRegistry);
        }

        public static ReportRequest parseFrom(java.io.InputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static ReportRequest parseFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ReportRequest parseDelimitedFrom(java.io.InputStream input)
                throws IOException {
            return parseDelimitedFrom(DEFAULT_INSTANCE, input);
        }

        public static ReportRequest parseDelimitedFrom(
                java.io.InputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return parseDelimitedFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static ReportRequest parseFrom(CodedInputStream input)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input);
        }

        public static ReportRequest parseFrom(
                CodedInputStream input,
                ExtensionRegistryLite extensionRegistry)
                throws IOException {
            return GeneratedMessageLite.parseFrom(
                    DEFAULT_INSTANCE, input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return (Builder) DEFAULT_INSTANCE.createBuilder();
        }

        public static Builder newBuilder(ReportRequest prototype) {
            return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
        }

        public static final class Builder extends
                GeneratedMessageLite.Builder<
                        ReportRequest, Builder> implements
                ReportRequestOrBuilder {
            private Builder() {
                super(DEFAULT_INSTANCE);
            }
        }

        @Override
        @SuppressWarnings({"unchecked", "fallthrough"})
        public final Object dynamicMethod(
                MethodToInvoke method,
                Object arg0, Object arg1) {
            switch (method) {
                case NEW_MUTABLE_INSTANCE: {
                    return new ReportRequest();
                }
                case NEW_BUILDER: {
                    return new Builder();
                }
                case BUILD_MESSAGE_INFO: {
                    // The request carries no fields
                    Object[] objects = null;
                    String info =
                            "\u0000\u0000";
                    return newMessageInfo(DEFAULT_INSTANCE, info, objects);
                }
                case GET_DEFAULT_INSTANCE: {
                    return DEFAULT_INSTANCE;
                }
                case GET_PARSER: {
                    com.google.protobuf.Parser<ReportRequest> parser = PARSER;
                    if (parser == null) {
                        synchronized (ReportRequest.class) {
                            parser = PARSER;
                            if (parser == null) {
                                PARSER =
                                        parser =
                                                new DefaultInstanceBasedParser<ReportRequest>(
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


        private static final ReportRequest DEFAULT_INSTANCE;

        static {
            DEFAULT_INSTANCE = new ReportRequest();
            GeneratedMessageLite.registerDefaultInstance(
                    ReportRequest.class, DEFAULT_INSTANCE);
        }

        public static ReportRequest getDefaultInstance() {
            return DEFAULT_INSTANCE;
        }

        private static volatile com.google.protobuf.Parser<ReportRequest> PARSER;

        public static com.google.protobuf.Parser<ReportRequest> parser() {
            return DEFAULT_INSTANCE.getParserForType();
        }
    }
}
