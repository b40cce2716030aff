package alnodor;

import com.google.protobuf.AbstractMessageLite;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MapEntryLite;
import com.google.protobuf.MapFieldLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.WireFormat;
import com.evrovan.api.EvroVanAPI;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class ConsensusConfig {

  public interface ConsensusNodeConfigOrBuilder extends MessageLiteOrBuilder {}

  public static final class ConsensusNodeConfig
      extends GeneratedMessageLite<ConsensusNodeConfig, ConsensusNodeConfig.Builder>
      implements ConsensusNodeConfigOrBuilder {
    private ConsensusNodeConfig() {}
    public static final int MINTING_TRUST_ROOT_FIELD_NUMBER = 1;
    private EvroVanAPI.Ed25519Public mintingTrustRoot_;

    public boolean hasMintingTrustRoot() {
      return mintingTrustRoot_ != null;
    }

    public EvroVanAPI.Ed25519Public getMintingTrustRoot() {
      return mintingTrustRoot_ == null
          ? EvroVanAPI.Ed25519Public.getDefaultInstance()
          : mintingTrustRoot_;
    }

    private void setMintingTrustRoot(EvroVanAPI.Ed25519Public value) {
      value.getClass();
      mintingTrustRoot_ = value;
    }

    @java.lang.SuppressWarnings({"ReferenceEquality"})
    private void mergeMintingTrustRoot(EvroVanAPI.Ed25519Public value) {
      value.getClass();
      if (mintingTrustRoot_ != null
          && mintingTrustRoot_ != EvroVanAPI.Ed25519Public.getDefaultInstance()) {
        mintingTrustRoot_ =
            EvroVanAPI.Ed25519Public.newBuilder(mintingTrustRoot_)
                .mergeFrom(value)
                .buildPartial();
      } else {
        mintingTrustRoot_ = value;
      }
    }

    private void clearMintingTrustRoot() {
      mintingTrustRoot_ = null;
    }

    public static final int TOKEN_CONFIG_MAP_FIELD_NUMBER = 2;

    public static final class TokenConfigMapDefaultEntryHolder {
      public static final MapEntryLite<Long, TokenConfig> defaultEntry =
          MapEntryLite.<Long, TokenConfig>newDefaultInstance(
              WireFormat.FieldType.UINT64,
              0L,
              WireFormat.FieldType.MESSAGE,
              TokenConfig.getDefaultInstance());
    }

    private MapFieldLite<Long, TokenConfig> tokenConfigMap_ = MapFieldLite.emptyMapField();

    private MapFieldLite<Long, TokenConfig> internalGetTokenConfigMap() {
      return tokenConfigMap_;
    }

    private MapFieldLite<Long, TokenConfig> internalGetMutableTokenConfigMap() {
      if (!tokenConfigMap_.isMutable()) {
        tokenConfigMap_ = tokenConfigMap_.mutableCopy();
      }
      return tokenConfigMap_;
    }

    public int getTokenConfigMapCount() {
      return internalGetTokenConfigMap().size();
    }

    public boolean containsTokenConfigMap(long key) {

      return internalGetTokenConfigMap().containsKey(key);
    }
    /** Use {@link #getTokenConfigMapMap()} instead. */
    @java.lang.Deprecated
    public Map<Long, TokenConfig> getTokenConfigMap() {
      return getTokenConfigMapMap();
    }

    public Map<Long, TokenConfig> getTokenConfigMapMap() {
      return Collections.unmodifiableMap(internalGetTokenConfigMap());
    }

    public TokenConfig getTokenConfigMapOrDefault(
        long key, TokenConfig defaultValue) {

      Map<Long, TokenConfig> map = internalGetTokenConfigMap();
      return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    public TokenConfig getTokenConfigMapOrThrow(long key) {

      Map<Long, TokenConfig> map = internalGetTokenConfigMap();
      if (!map.containsKey(key)) {
        throw new java.lang.IllegalArgumentException();
      }
      return map.get(key);
    }

    private Map<Long, TokenConfig> getMutableTokenConfigMapMap() {
      return internalGetMutableTokenConfigMap();
    }

    public static final int GOVERNORS_SIGNATURE_FIELD_NUMBER = 3;
    private EvroVanAPI.Ed25519Signature governorsSignature_;

    public boolean hasGovernorsSignature() {
      return governorsSignature_ != null;
    }

    public EvroVanAPI.Ed25519Signature getGovernorsSignature() {
      return governorsSignature_ == null
          ? EvroVanAPI.Ed25519Signature.getDefaultInstance()
          : governorsSignature_;
    }

    private void setGovernorsSignature(EvroVanAPI.Ed25519Signature value) {
      value.getClass();
      governorsSignature_ = value;
    }

    @java.lang.SuppressWarnings({"ReferenceEquality"})
    private void mergeGovernorsSignature(EvroVanAPI.Ed25519Signature value) {
      value.getClass();
      if (governorsSignature_ != null
          && governorsSignature_ != EvroVanAPI.Ed25519Signature.getDefaultInstance()) {
        governorsSignature_ =
            EvroVanAPI.Ed25519Signature.newBuilder(governorsSignature_)
                .mergeFrom(value)
                .buildPartial();
      } else {
        governorsSignature_ = value;
      }
    }

    private void clearGovernorsSignature() {
      governorsSignature_ = null;
    }

    public static final int PEER_RESPONDER_ID_FIELD_NUMBER = 4;
    private String peerResponderId_ = "";

    public String getPeerResponderId() {
      return peerResponderId_;
    }

    public ByteString getPeerResponderIdBytes() {
      return ByteString.copyFromUtf8(peerResponderId_);
    }

    private void setPeerResponderId(String value) {
      value.getClass();
      peerResponderId_ = value;
    }

    private void clearPeerResponderId() {

      peerResponderId_ = getDefaultInstance().getPeerResponderId();
    }

    private void setPeerResponderIdBytes(ByteString value) {
      checkByteStringIsUtf8(value);
      peerResponderId_ = value.toStringUtf8();
    }

    public static final int CLIENT_RESPONDER_ID_FIELD_NUMBER = 5;
    private String clientResponderId_ = "";

    public String getClientResponderId() {
      return clientResponderId_;
    }

    public ByteString getClientResponderIdBytes() {
      return ByteString.copyFromUtf8(clientResponderId_);
    }

    private void setClientResponderId(String value) {
      value.getClass();
      clientResponderId_ = value;
    }

    private void clearClientResponderId() {

      clientResponderId_ = getDefaultInstance().getClientResponderId();
    }

    private void setClientResponderIdBytes(ByteString value) {
      checkByteStringIsUtf8(value);
      clientResponderId_ = value.toStringUtf8();
    }

    public static final int BLOCK_SIGNING_KEY_FIELD_NUMBER = 6;
    private EvroVanAPI.Ed25519Public blockSigningKey_;

    public boolean hasBlockSigningKey() {
      return blockSigningKey_ != null;
    }

    public EvroVanAPI.Ed25519Public getBlockSigningKey() {
      return blockSigningKey_ == null
          ? EvroVanAPI.Ed25519Public.getDefaultInstance()
          : blockSigningKey_;
    }

    private void setBlockSigningKey(EvroVanAPI.Ed25519Public value) {
      value.getClass();
      blockSigningKey_ = value;
    }

    @java.lang.SuppressWarnings({"ReferenceEquality"})
    private void mergeBlockSigningKey(EvroVanAPI.Ed25519Public value) {
      value.getClass();
      if (blockSigningKey_ != null
          && blockSigningKey_ != EvroVanAPI.Ed25519Public.getDefaultInstance()) {
        blockSigningKey_ =
            EvroVanAPI.Ed25519Public.newBuilder(blockSigningKey_)
                .mergeFrom(value)
                .buildPartial();
      } else {
        blockSigningKey_ = value;
      }
    }

    private void clearBlockSigningKey() {
      blockSigningKey_ = null;
    }

    public static final int BLOCK_VERSION_FIELD_NUMBER = 7;
    private int blockVersion_;

    public int getBlockVersion() {
      return blockVersion_;
    }

    private void setBlockVersion(int value) {

      blockVersion_ = value;
    }

    private void clearBlockVersion() {

      blockVersion_ = 0;
    }

    public static final int SCP_MESSAGE_SIGNING_KEY_FIELD_NUMBER = 8;
    private EvroVanAPI.Ed25519Public scpMessageSigningKey_;

    public boolean hasScpMessageSigningKey() {
      return scpMessageSigningKey_ != null;
    }

    public EvroVanAPI.Ed25519Public getScpMessageSigningKey() {
      return scpMessageSigningKey_ == null
          ? EvroVanAPI.Ed25519Public.getDefaultInstance()
          : scpMessageSigningKey_;
    }

    private void setScpMessageSigningKey(EvroVanAPI.Ed25519Public value) {
      value.getClass();
      scpMessageSigningKey_ = value;
    }

    @java.lang.SuppressWarnings({"ReferenceEquality"})
    private void mergeScpMessageSigningKey(EvroVanAPI.Ed25519Public value) {
      value.getClass();
      if (scpMessageSigningKey_ != null
          && scpMessageSigningKey_ != EvroVanAPI.Ed25519Public.getDefaultInstance()) {
        scpMessageSigningKey_ =
            EvroVanAPI.Ed25519Public.newBuilder(scpMessageSigningKey_)
                .mergeFrom(value)
                .buildPartial();
      } else {
        scpMessageSigningKey_ = value;
      }
    }

    private void clearScpMessageSigningKey() {
      scpMessageSigningKey_ = null;
    }

    public static ConsensusNodeConfig parseFrom(ByteBuffer data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ConsensusNodeConfig parseFrom(
        ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ConsensusNodeConfig parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ConsensusNodeConfig parseFrom(
        ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ConsensusNodeConfig parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ConsensusNodeConfig parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ConsensusNodeConfig parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ConsensusNodeConfig parseFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ConsensusNodeConfig parseDelimitedFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ConsensusNodeConfig parseDelimitedFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ConsensusNodeConfig parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ConsensusNodeConfig parseFrom(
        CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ConsensusNodeConfig prototype) {
      return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder
        extends GeneratedMessageLite.Builder<ConsensusNodeConfig, Builder>
        implements ConsensusNodeConfigOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
        MethodToInvoke method, Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE:
          {
            return new ConsensusNodeConfig();
          }
        case NEW_BUILDER:
          {
            return new Builder();
          }
        case BUILD_MESSAGE_INFO:
          {
            // Field names in the order the runtime's layout descriptor refers to them.
            Object[] objects =
                new Object[] {
                  "mintingTrustRoot_",
                  "tokenConfigMap_",
                  TokenConfigMapDefaultEntryHolder.defaultEntry,
                  "governorsSignature_",
                  "peerResponderId_",
                  "clientResponderId_",
                  "blockSigningKey_",
                  "blockVersion_",
                  "scpMessageSigningKey_",
                };
            java.lang.String info =
                "\u0000\b\u0000\u0000\u0001\b\b\u0001\u0000\u0000\u0001\t\u00022\u0003\t\u0004\u0208\u0005"
                + "\u0208\u0006\t\u0007\u000b\b\t";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
          }
        case GET_DEFAULT_INSTANCE:
          {
            return DEFAULT_INSTANCE;
          }
        case GET_PARSER:
          {
            Parser<ConsensusNodeConfig> parser = PARSER;
            if (parser == null) {
              synchronized (ConsensusNodeConfig.class) {
                parser = PARSER;
                if (parser == null) {
                  parser = new DefaultInstanceBasedParser<ConsensusNodeConfig>(DEFAULT_INSTANCE);
                  PARSER = parser;
                }
              }
            }
            return parser;
          }
        case GET_MEMOIZED_IS_INITIALIZED:
          {
            return (byte) 1;
          }
        case SET_MEMOIZED_IS_INITIALIZED:
          {
            return null;
          }
      }
      throw new UnsupportedOperationException();
    }

    private static final ConsensusNodeConfig DEFAULT_INSTANCE;

    static {
      ConsensusNodeConfig defaultInstance = new ConsensusNodeConfig();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(ConsensusNodeConfig.class, defaultInstance);
    }

    public static ConsensusNodeConfig getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile Parser<ConsensusNodeConfig> PARSER;

    public static Parser<ConsensusNodeConfig> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface TokenConfigOrBuilder extends MessageLiteOrBuilder {}

  public static final class TokenConfig
      extends GeneratedMessageLite<TokenConfig, TokenConfig.Builder>
      implements TokenConfigOrBuilder {
    private TokenConfig() {}
    public static final int TOKEN_ID_FIELD_NUMBER = 1;
    private long tokenId_;

    public long getTokenId() {
      return tokenId_;
    }

    private void setTokenId(long value) {

      tokenId_ = value;
    }

    private void clearTokenId() {

      tokenId_ = 0L;
    }

    public static final int MINIMUM_FEE_FIELD_NUMBER = 2;
    private long minimumFee_;

    public long getMinimumFee() {
      return minimumFee_;
    }

    private void setMinimumFee(long value) {

      minimumFee_ = value;
    }

    private void clearMinimumFee() {

      minimumFee_ = 0L;
    }

    public static final int GOVERNORS_FIELD_NUMBER = 3;
    private EvroVanAPI.Ed25519SignerSet governors_;

    public boolean hasGovernors() {
      return governors_ != null;
    }

    public EvroVanAPI.Ed25519SignerSet getGovernors() {
      return governors_ == null
          ? EvroVanAPI.Ed25519SignerSet.getDefaultInstance()
          : governors_;
    }

    private void setGovernors(EvroVanAPI.Ed25519SignerSet value) {
      value.getClass();
      governors_ = value;
    }

    @java.lang.SuppressWarnings({"ReferenceEquality"})
    private void mergeGovernors(EvroVanAPI.Ed25519SignerSet value) {
      value.getClass();
      if (governors_ != null
          && governors_ != EvroVanAPI.Ed25519SignerSet.getDefaultInstance()) {
        governors_ =
            EvroVanAPI.Ed25519SignerSet.newBuilder(governors_).mergeFrom(value).buildPartial();
      } else {
        governors_ = value;
      }
    }

    private void clearGovernors() {
      governors_ = null;
    }

    public static final int ACTIVE_MINT_CONFIGS_FIELD_NUMBER = 4;
    private ActiveMintConfigs activeMintConfigs_;

    public boolean hasActiveMintConfigs() {
      return activeMintConfigs_ != null;
    }

    public ActiveMintConfigs getActiveMintConfigs() {
      return activeMintConfigs_ == null
          ? ActiveMintConfigs.getDefaultInstance()
          : activeMintConfigs_;
    }

    private void setActiveMintConfigs(ActiveMintConfigs value) {
      value.getClass();
      activeMintConfigs_ = value;
    }

    @java.lang.SuppressWarnings({"ReferenceEquality"})
    private void mergeActiveMintConfigs(ActiveMintConfigs value) {
      value.getClass();
      if (activeMintConfigs_ != null
          && activeMintConfigs_ != ActiveMintConfigs.getDefaultInstance()) {
        activeMintConfigs_ =
            ActiveMintConfigs.newBuilder(activeMintConfigs_).mergeFrom(value).buildPartial();
      } else {
        activeMintConfigs_ = value;
      }
    }

    private void clearActiveMintConfigs() {
      activeMintConfigs_ = null;
    }

    public static TokenConfig parseFrom(ByteBuffer data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TokenConfig parseFrom(
        ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static TokenConfig parseFrom(ByteString data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TokenConfig parseFrom(
        ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static TokenConfig parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static TokenConfig parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static TokenConfig parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static TokenConfig parseFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static TokenConfig parseDelimitedFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static TokenConfig parseDelimitedFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static TokenConfig parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static TokenConfig parseFrom(
        CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(TokenConfig prototype) {
      return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder
        extends GeneratedMessageLite.Builder<TokenConfig, Builder>
        implements TokenConfigOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
        MethodToInvoke method, Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE:
          {
            return new TokenConfig();
          }
        case NEW_BUILDER:
          {
            return new Builder();
          }
        case BUILD_MESSAGE_INFO:
          {
            Object[] objects =
                new Object[] {
                  "tokenId_", "minimumFee_", "governors_", "activeMintConfigs_",
                };
            java.lang.String info =
                "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0000\u0000\u0001\u0003\u0002\u0003"
                    + "\u0003\t\u0004\t";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
          }
        case GET_DEFAULT_INSTANCE:
          {
            return DEFAULT_INSTANCE;
          }
        case GET_PARSER:
          {
            Parser<TokenConfig> parser = PARSER;
            if (parser == null) {
              synchronized (TokenConfig.class) {
                parser = PARSER;
                if (parser == null) {
                  parser = new DefaultInstanceBasedParser<TokenConfig>(DEFAULT_INSTANCE);
                  PARSER = parser;
                }
              }
            }
            return parser;
          }
        case GET_MEMOIZED_IS_INITIALIZED:
          {
            return (byte) 1;
          }
        case SET_MEMOIZED_IS_INITIALIZED:
          {
            return null;
          }
      }
      throw new UnsupportedOperationException();
    }

    private static final TokenConfig DEFAULT_INSTANCE;

    static {
      TokenConfig defaultInstance = new TokenConfig();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(TokenConfig.class, defaultInstance);
    }

    public static TokenConfig getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile Parser<TokenConfig> PARSER;

    public static Parser<TokenConfig> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface ActiveMintConfigsOrBuilder extends MessageLiteOrBuilder {}

  public static final class ActiveMintConfigs
      extends GeneratedMessageLite<ActiveMintConfigs, ActiveMintConfigs.Builder>
      implements ActiveMintConfigsOrBuilder {
    private ActiveMintConfigs() {}
    public static final int CONFIGS_FIELD_NUMBER = 1;
    private Internal.ProtobufList<ActiveMintConfig> configs_ = emptyProtobufList();

    public List<ActiveMintConfig> getConfigsList() {
      return configs_;
    }

    public List<? extends ActiveMintConfigOrBuilder> getConfigsOrBuilderList() {
      return configs_;
    }

    public int getConfigsCount() {
      return configs_.size();
    }

    public ActiveMintConfig getConfigs(int index) {
      return configs_.get(index);
    }

    public ActiveMintConfigOrBuilder getConfigsOrBuilder(int index) {
      return configs_.get(index);
    }

    private void ensureConfigsIsMutable() {
      Internal.ProtobufList<ActiveMintConfig> tmp = configs_;
      if (!tmp.isModifiable()) {
        configs_ = GeneratedMessageLite.mutableCopy(tmp);
      }
    }

    private void setConfigs(int index, ActiveMintConfig value) {
      value.getClass();
      ensureConfigsIsMutable();
      configs_.set(index, value);
    }

    private void addConfigs(ActiveMintConfig value) {
      value.getClass();
      ensureConfigsIsMutable();
      configs_.add(value);
    }

    private void addConfigs(int index, ActiveMintConfig value) {
      value.getClass();
      ensureConfigsIsMutable();
      configs_.add(index, value);
    }

    private void addAllConfigs(Iterable<? extends ActiveMintConfig> values) {
      ensureConfigsIsMutable();
      AbstractMessageLite.addAll(values, configs_);
    }

    private void clearConfigs() {
      configs_ = emptyProtobufList();
    }

    private void removeConfigs(int index) {
      ensureConfigsIsMutable();
      configs_.remove(index);
    }

    public static final int MINT_CONFIG_TX_FIELD_NUMBER = 2;
    private EvroVanAPI.MintConfigTx mintConfigTx_;

    public boolean hasMintConfigTx() {
      return mintConfigTx_ != null;
    }

    public EvroVanAPI.MintConfigTx getMintConfigTx() {
      return mintConfigTx_ == null
          ? EvroVanAPI.MintConfigTx.getDefaultInstance()
          : mintConfigTx_;
    }

    private void setMintConfigTx(EvroVanAPI.MintConfigTx value) {
      value.getClass();
      mintConfigTx_ = value;
    }

    @java.lang.SuppressWarnings({"ReferenceEquality"})
    private void mergeMintConfigTx(EvroVanAPI.MintConfigTx value) {
      value.getClass();
      if (mintConfigTx_ != null
          && mintConfigTx_ != EvroVanAPI.MintConfigTx.getDefaultInstance()) {
        mintConfigTx_ =
            EvroVanAPI.MintConfigTx.newBuilder(mintConfigTx_).mergeFrom(value).buildPartial();
      } else {
        mintConfigTx_ = value;
      }
    }

    private void clearMintConfigTx() {
      mintConfigTx_ = null;
    }

    public static ActiveMintConfigs parseFrom(ByteBuffer data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ActiveMintConfigs parseFrom(
        ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ActiveMintConfigs parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ActiveMintConfigs parseFrom(
        ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ActiveMintConfigs parseFrom(byte[] data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ActiveMintConfigs parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ActiveMintConfigs parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ActiveMintConfigs parseFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ActiveMintConfigs parseDelimitedFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ActiveMintConfigs parseDelimitedFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ActiveMintConfigs parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ActiveMintConfigs parseFrom(
        CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ActiveMintConfigs prototype) {
      return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder
        extends GeneratedMessageLite.Builder<ActiveMintConfigs, Builder>
        implements ActiveMintConfigsOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
        MethodToInvoke method, Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE:
          {
            return new ActiveMintConfigs();
          }
        case NEW_BUILDER:
          {
            return new Builder();
          }
        case BUILD_MESSAGE_INFO:
          {
            Object[] objects =
                new Object[] {
                  "configs_", ActiveMintConfig.class, "mintConfigTx_",
                };
            java.lang.String info =
                "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0001\u0000\u0001\u001b\u0002\t";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
          }
        case GET_DEFAULT_INSTANCE:
          {
            return DEFAULT_INSTANCE;
          }
        case GET_PARSER:
          {
            Parser<ActiveMintConfigs> parser = PARSER;
            if (parser == null) {
              synchronized (ActiveMintConfigs.class) {
                parser = PARSER;
                if (parser == null) {
                  parser = new DefaultInstanceBasedParser<ActiveMintConfigs>(DEFAULT_INSTANCE);
                  PARSER = parser;
                }
              }
            }
            return parser;
          }
        case GET_MEMOIZED_IS_INITIALIZED:
          {
            return (byte) 1;
          }
        case SET_MEMOIZED_IS_INITIALIZED:
          {
            return null;
          }
      }
      throw new UnsupportedOperationException();
    }

    private static final ActiveMintConfigs DEFAULT_INSTANCE;

    static {
      ActiveMintConfigs defaultInstance = new ActiveMintConfigs();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(ActiveMintConfigs.class, defaultInstance);
    }

    public static ActiveMintConfigs getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile Parser<ActiveMintConfigs> PARSER;

    public static Parser<ActiveMintConfigs> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

  public interface ActiveMintConfigOrBuilder extends MessageLiteOrBuilder {}

  public static final class ActiveMintConfig
      extends GeneratedMessageLite<ActiveMintConfig, ActiveMintConfig.Builder>
      implements ActiveMintConfigOrBuilder {
    private ActiveMintConfig() {}
    public static final int MINT_CONFIG_FIELD_NUMBER = 1;
    private EvroVanAPI.MintConfig mintConfig_;

    public boolean hasMintConfig() {
      return mintConfig_ != null;
    }

    public EvroVanAPI.MintConfig getMintConfig() {
      return mintConfig_ == null
          ? EvroVanAPI.MintConfig.getDefaultInstance()
          : mintConfig_;
    }

    private void setMintConfig(EvroVanAPI.MintConfig value) {
      value.getClass();
      mintConfig_ = value;
    }

    @java.lang.SuppressWarnings({"ReferenceEquality"})
    private void mergeMintConfig(EvroVanAPI.MintConfig value) {
      value.getClass();
      if (mintConfig_ != null
          && mintConfig_ != EvroVanAPI.MintConfig.getDefaultInstance()) {
        mintConfig_ =
            EvroVanAPI.MintConfig.newBuilder(mintConfig_).mergeFrom(value).buildPartial();
      } else {
        mintConfig_ = value;
      }
    }

    private void clearMintConfig() {
      mintConfig_ = null;
    }

    public static final int TOTAL_MINTED_FIELD_NUMBER = 2;
    private long totalMinted_;

    public long getTotalMinted() {
      return totalMinted_;
    }

    private void setTotalMinted(long value) {

      totalMinted_ = value;
    }

    private void clearTotalMinted() {

      totalMinted_ = 0L;
    }

    public static ActiveMintConfig parseFrom(ByteBuffer data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ActiveMintConfig parseFrom(
        ByteBuffer data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ActiveMintConfig parseFrom(ByteString data)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ActiveMintConfig parseFrom(
        ByteString data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ActiveMintConfig parseFrom(byte[] data) throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data);
    }

    public static ActiveMintConfig parseFrom(
        byte[] data, ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static ActiveMintConfig parseFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ActiveMintConfig parseFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ActiveMintConfig parseDelimitedFrom(InputStream input) throws IOException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }

    public static ActiveMintConfig parseDelimitedFrom(
        InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageLite.parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static ActiveMintConfig parseFrom(CodedInputStream input) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input);
    }

    public static ActiveMintConfig parseFrom(
        CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
      return GeneratedMessageLite.parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return DEFAULT_INSTANCE.createBuilder();
    }

    public static Builder newBuilder(ActiveMintConfig prototype) {
      return DEFAULT_INSTANCE.createBuilder(prototype);
    }

    public static final class Builder
        extends GeneratedMessageLite.Builder<ActiveMintConfig, Builder>
        implements ActiveMintConfigOrBuilder {
      private Builder() {
        super(DEFAULT_INSTANCE);
      }
    }

    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    public final Object dynamicMethod(
        MethodToInvoke method, Object arg0, Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE:
          {
            return new ActiveMintConfig();
          }
        case NEW_BUILDER:
          {
            return new Builder();
          }
        case BUILD_MESSAGE_INFO:
          {
            Object[] objects =
                new Object[] {
                  "mintConfig_", "totalMinted_",
                };
            java.lang.String info = "\u0000\u0002\u0000\u0000\u0001\u0002\u0002\u0000\u0000\u0000\u0001\t\u0002\u0003";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
          }
        case GET_DEFAULT_INSTANCE:
          {
            return DEFAULT_INSTANCE;
          }
        case GET_PARSER:
          {
            Parser<ActiveMintConfig> parser = PARSER;
            if (parser == null) {
              synchronized (ActiveMintConfig.class) {
                parser = PARSER;
                if (parser == null) {
                  parser = new DefaultInstanceBasedParser<ActiveMintConfig>(DEFAULT_INSTANCE);
                  PARSER = parser;
                }
              }
            }
            return parser;
          }
        case GET_MEMOIZED_IS_INITIALIZED:
          {
            return (byte) 1;
          }
        case SET_MEMOIZED_IS_INITIALIZED:
          {
            return null;
          }
      }
      throw new UnsupportedOperationException();
    }

    private static final ActiveMintConfig DEFAULT_INSTANCE;

    static {
      ActiveMintConfig defaultInstance = new ActiveMintConfig();
      DEFAULT_INSTANCE = defaultInstance;
      GeneratedMessageLite.registerDefaultInstance(ActiveMintConfig.class, defaultInstance);
    }

    public static ActiveMintConfig getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile Parser<ActiveMintConfig> PARSER;

    public static Parser<ActiveMintConfig> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }
}
