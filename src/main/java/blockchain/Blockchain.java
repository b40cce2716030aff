package blockchain;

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
import java.util.List;

public final class Blockchain {

   public static final class ArchiveBlocks extends GeneratedMessageLite<ArchiveBlocks, ArchiveBlocks.Builder> implements Blockchain.ArchiveBlocksOrBuilder {
      public static final int BLOCKS_FIELD_NUMBER = 1;
      private static final Blockchain.ArchiveBlocks DEFAULT_INSTANCE;
      private static volatile Parser<Blockchain.ArchiveBlocks> PARSER;
      private Internal.ProtobufList<Blockchain.ArchiveBlock> blocks_;

      private ArchiveBlocks() {
         this.blocks_ = emptyProtobufList();
      }

      public List<Blockchain.ArchiveBlock> getBlocksList() {
         return this.blocks_;
      }

      public List<? extends Blockchain.ArchiveBlockOrBuilder> getBlocksOrBuilderList() {
         return this.blocks_;
      }

      public int getBlocksCount() {
         return this.blocks_.size();
      }

      public Blockchain.ArchiveBlock getBlocks(int index) {
         return (Blockchain.ArchiveBlock)this.blocks_.get(index);
      }

      public Blockchain.ArchiveBlockOrBuilder getBlocksOrBuilder(int index) {
         return (Blockchain.ArchiveBlockOrBuilder)this.blocks_.get(index);
      }

      private void ensureBlocksIsMutable() {
         Internal.ProtobufList<Blockchain.ArchiveBlock> tmp = this.blocks_;
         if (!tmp.isModifiable()) {
            this.blocks_ = mutableCopy(tmp);
         }

      }

      private void setBlocks(int index, Blockchain.ArchiveBlock value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureBlocksIsMutable();
            this.blocks_.set(index, value);
         }
      }

      private void addBlocks(Blockchain.ArchiveBlock value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureBlocksIsMutable();
            this.blocks_.add(value);
         }
      }

      private void addBlocks(int index, Blockchain.ArchiveBlock value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureBlocksIsMutable();
            this.blocks_.add(index, value);
         }
      }

      private void addAllBlocks(Iterable<? extends Blockchain.ArchiveBlock> values) {
         this.ensureBlocksIsMutable();
         AbstractMessageLite.addAll(values, this.blocks_);
      }

      private void clearBlocks() {
         this.blocks_ = emptyProtobufList();
      }

      private void removeBlocks(int index) {
         this.ensureBlocksIsMutable();
         this.blocks_.remove(index);
      }

      public static Blockchain.ArchiveBlocks parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlocks)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.ArchiveBlocks parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlocks)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.ArchiveBlocks parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlocks)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.ArchiveBlocks parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlocks)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.ArchiveBlocks parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlocks)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.ArchiveBlocks parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlocks)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.ArchiveBlocks parseFrom(InputStream input) throws IOException {
         return (Blockchain.ArchiveBlocks)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.ArchiveBlocks parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.ArchiveBlocks)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.ArchiveBlocks parseDelimitedFrom(InputStream input) throws IOException {
         return (Blockchain.ArchiveBlocks)parseDelimitedFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.ArchiveBlocks parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.ArchiveBlocks)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.ArchiveBlocks parseFrom(CodedInputStream input) throws IOException {
         return (Blockchain.ArchiveBlocks)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.ArchiveBlocks parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.ArchiveBlocks)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.ArchiveBlocks.Builder newBuilder() {
         return (Blockchain.ArchiveBlocks.Builder)DEFAULT_INSTANCE.createBuilder();
      }

      public static Blockchain.ArchiveBlocks.Builder newBuilder(Blockchain.ArchiveBlocks prototype) {
         return (Blockchain.ArchiveBlocks.Builder)DEFAULT_INSTANCE.createBuilder(prototype);
      }

      @Override
      public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
         switch(method) {
         case NEW_MUTABLE_INSTANCE:
            return new Blockchain.ArchiveBlocks();
         case NEW_BUILDER:
            return new Blockchain.ArchiveBlocks.Builder();
         case BUILD_MESSAGE_INFO:
            Object[] objects = new Object[]{"blocks_", Blockchain.ArchiveBlock.class};
            String info = "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0001\u0000\u0001\u001b";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
         case GET_DEFAULT_INSTANCE:
            return DEFAULT_INSTANCE;
         case GET_PARSER:
            Parser<Blockchain.ArchiveBlocks> tmp = PARSER;
            if (tmp == null) {
               synchronized(Blockchain.ArchiveBlocks.class) {
                  tmp = PARSER;
                  if (tmp == null) {
                     tmp = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                     PARSER = tmp;
                  }
               }
            }

            return tmp;
         case GET_MEMOIZED_IS_INITIALIZED:
            return (byte)1;
         case SET_MEMOIZED_IS_INITIALIZED:
            return null;
         default:
            throw new UnsupportedOperationException();
         }
      }

      public static Blockchain.ArchiveBlocks getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<Blockchain.ArchiveBlocks> parser() {
         return DEFAULT_INSTANCE.getParserForType();
      }

      static {
         DEFAULT_INSTANCE = new Blockchain.ArchiveBlocks();
         GeneratedMessageLite.registerDefaultInstance(ArchiveBlocks.class, DEFAULT_INSTANCE);
      }

      public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<
         Blockchain.ArchiveBlocks, Blockchain.ArchiveBlocks.Builder>
         implements Blockchain.ArchiveBlocksOrBuilder {
         private Builder() {
            super(Blockchain.ArchiveBlocks.DEFAULT_INSTANCE);
         }
      }
   }

   public interface ArchiveBlocksOrBuilder extends MessageLiteOrBuilder {
   }

   public static final class ArchiveBlock extends GeneratedMessageLite<ArchiveBlock, ArchiveBlock.Builder> implements Blockchain.ArchiveBlockOrBuilder {
      private static final Blockchain.ArchiveBlock DEFAULT_INSTANCE;
      private static volatile Parser<Blockchain.ArchiveBlock> PARSER;
      public static final int V1_FIELD_NUMBER = 1;
      private Object block_;
      private int blockCase_;

      private ArchiveBlock() {
         this.blockCase_ = 0;
      }

      public Blockchain.ArchiveBlock.BlockCase getBlockCase() {
         return Blockchain.ArchiveBlock.BlockCase.forNumber(this.blockCase_);
      }

      private void clearBlock() {
         this.blockCase_ = 0;
         this.block_ = null;
      }

      public boolean hasV1() {
         return this.blockCase_ == 1;
      }

      public Blockchain.ArchiveBlockV1 getV1() {
         return this.blockCase_ == 1 ? (Blockchain.ArchiveBlockV1)this.block_ : Blockchain.ArchiveBlockV1.getDefaultInstance();
      }

      private void setV1(Blockchain.ArchiveBlockV1 value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.block_ = value;
            this.blockCase_ = 1;
         }
      }

      private void mergeV1(Blockchain.ArchiveBlockV1 value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            if (this.blockCase_ == 1 && this.block_ != Blockchain.ArchiveBlockV1.getDefaultInstance()) {
               this.block_ = Blockchain.ArchiveBlockV1.newBuilder((Blockchain.ArchiveBlockV1)this.block_).mergeFrom(value).buildPartial();
            } else {
               this.block_ = value;
            }

            this.blockCase_ = 1;
         }
      }

      private void clearV1() {
         if (this.blockCase_ == 1) {
            this.blockCase_ = 0;
            this.block_ = null;
         }

      }

      public static Blockchain.ArchiveBlock parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlock)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.ArchiveBlock parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlock)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.ArchiveBlock parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlock)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.ArchiveBlock parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlock)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.ArchiveBlock parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlock)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.ArchiveBlock parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlock)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.ArchiveBlock parseFrom(InputStream input) throws IOException {
         return (Blockchain.ArchiveBlock)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.ArchiveBlock parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.ArchiveBlock)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.ArchiveBlock parseDelimitedFrom(InputStream input) throws IOException {
         return (Blockchain.ArchiveBlock)parseDelimitedFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.ArchiveBlock parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.ArchiveBlock)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.ArchiveBlock parseFrom(CodedInputStream input) throws IOException {
         return (Blockchain.ArchiveBlock)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.ArchiveBlock parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.ArchiveBlock)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.ArchiveBlock.Builder newBuilder() {
         return (Blockchain.ArchiveBlock.Builder)DEFAULT_INSTANCE.createBuilder();
      }

      public static Blockchain.ArchiveBlock.Builder newBuilder(Blockchain.ArchiveBlock prototype) {
         return (Blockchain.ArchiveBlock.Builder)DEFAULT_INSTANCE.createBuilder(prototype);
      }

      @Override
      public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
         switch(method) {
         case NEW_MUTABLE_INSTANCE:
            return new Blockchain.ArchiveBlock();
         case NEW_BUILDER:
            return new Blockchain.ArchiveBlock.Builder();
         case BUILD_MESSAGE_INFO:
            Object[] objects = new Object[]{"block_", "blockCase_", Blockchain.ArchiveBlockV1.class};
            String info = "\u0000\u0001\u0001\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001<\u0000";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
         case GET_DEFAULT_INSTANCE:
            return DEFAULT_INSTANCE;
         case GET_PARSER:
            Parser<Blockchain.ArchiveBlock> tmp = PARSER;
            if (tmp == null) {
               synchronized(Blockchain.ArchiveBlock.class) {
                  tmp = PARSER;
                  if (tmp == null) {
                     tmp = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                     PARSER = tmp;
                  }
               }
            }

            return tmp;
         case GET_MEMOIZED_IS_INITIALIZED:
            return (byte)1;
         case SET_MEMOIZED_IS_INITIALIZED:
            return null;
         default:
            throw new UnsupportedOperationException();
         }
      }

      public static Blockchain.ArchiveBlock getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<Blockchain.ArchiveBlock> parser() {
         return DEFAULT_INSTANCE.getParserForType();
      }

      static {
         DEFAULT_INSTANCE = new Blockchain.ArchiveBlock();
         GeneratedMessageLite.registerDefaultInstance(ArchiveBlock.class, DEFAULT_INSTANCE);
      }

      public static enum BlockCase {
         V1(1),
         BLOCK_NOT_SET(0);

         public final int value;

         private BlockCase(int value) {
            this.value = value;
         }

         @Deprecated
         public static Blockchain.ArchiveBlock.BlockCase valueOf(int value) {
            return forNumber(value);
         }

         public static Blockchain.ArchiveBlock.BlockCase forNumber(int value) {
            switch(value) {
            case 0:
               return BLOCK_NOT_SET;
            case 1:
               return V1;
            default:
               return null;
            }
         }

         public int getNumber() {
            return this.value;
         }
      }

      public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<
         Blockchain.ArchiveBlock, Blockchain.ArchiveBlock.Builder>
         implements Blockchain.ArchiveBlockOrBuilder {
         private Builder() {
            super(Blockchain.ArchiveBlock.DEFAULT_INSTANCE);
         }
      }
   }

   public interface ArchiveBlockOrBuilder extends MessageLiteOrBuilder {
   }

   public static final class ArchiveBlockV1 extends GeneratedMessageLite<ArchiveBlockV1, ArchiveBlockV1.Builder> implements Blockchain.ArchiveBlockV1OrBuilder {
      public static final int BLOCK_FIELD_NUMBER = 1;
      public static final int BLOCK_CONTENTS_FIELD_NUMBER = 2;
      public static final int SIGNATURE_FIELD_NUMBER = 3;
      private static final Blockchain.ArchiveBlockV1 DEFAULT_INSTANCE;
      private static volatile Parser<Blockchain.ArchiveBlockV1> PARSER;
      private Blockchain.Block block_;
      private Blockchain.BlockContents blockContents_;
      private Blockchain.BlockSignature signature_;

      private ArchiveBlockV1() {
      }

      public boolean hasBlock() {
         return this.block_ != null;
      }

      public Blockchain.Block getBlock() {
         return this.block_ == null ? Blockchain.Block.getDefaultInstance() : this.block_;
      }

      private void setBlock(Blockchain.Block value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.block_ = value;
         }
      }

      private void mergeBlock(Blockchain.Block value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            if (this.block_ != null && this.block_ != Blockchain.Block.getDefaultInstance()) {
               this.block_ = ((Blockchain.Block.Builder)Blockchain.Block.newBuilder(this.block_).mergeFrom(value)).buildPartial();
            } else {
               this.block_ = value;
            }

         }
      }

      private void clearBlock() {
         this.block_ = null;
      }

      public boolean hasBlockContents() {
         return this.blockContents_ != null;
      }

      public Blockchain.BlockContents getBlockContents() {
         return this.blockContents_ == null ? Blockchain.BlockContents.getDefaultInstance() : this.blockContents_;
      }

      private void setBlockContents(Blockchain.BlockContents value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.blockContents_ = value;
         }
      }

      private void mergeBlockContents(Blockchain.BlockContents value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            if (this.blockContents_ != null && this.blockContents_ != Blockchain.BlockContents.getDefaultInstance()) {
               this.blockContents_ = ((Blockchain.BlockContents.Builder)Blockchain.BlockContents.newBuilder(this.blockContents_).mergeFrom(value)).buildPartial();
            } else {
               this.blockContents_ = value;
            }

         }
      }

      private void clearBlockContents() {
         this.blockContents_ = null;
      }

      public boolean hasSignature() {
         return this.signature_ != null;
      }

      public Blockchain.BlockSignature getSignature() {
         return this.signature_ == null ? Blockchain.BlockSignature.getDefaultInstance() : this.signature_;
      }

      private void setSignature(Blockchain.BlockSignature value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.signature_ = value;
         }
      }

      private void mergeSignature(Blockchain.BlockSignature value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            if (this.signature_ != null && this.signature_ != Blockchain.BlockSignature.getDefaultInstance()) {
               this.signature_ = ((Blockchain.BlockSignature.Builder)Blockchain.BlockSignature.newBuilder(this.signature_).mergeFrom(value)).buildPartial();
            } else {
               this.signature_ = value;
            }

         }
      }

      private void clearSignature() {
         this.signature_ = null;
      }

      public static Blockchain.ArchiveBlockV1 parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlockV1)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.ArchiveBlockV1 parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlockV1)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.ArchiveBlockV1 parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlockV1)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.ArchiveBlockV1 parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlockV1)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.ArchiveBlockV1 parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlockV1)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.ArchiveBlockV1 parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.ArchiveBlockV1)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.ArchiveBlockV1 parseFrom(InputStream input) throws IOException {
         return (Blockchain.ArchiveBlockV1)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.ArchiveBlockV1 parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.ArchiveBlockV1)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.ArchiveBlockV1 parseDelimitedFrom(InputStream input) throws IOException {
         return (Blockchain.ArchiveBlockV1)parseDelimitedFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.ArchiveBlockV1 parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.ArchiveBlockV1)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.ArchiveBlockV1 parseFrom(CodedInputStream input) throws IOException {
         return (Blockchain.ArchiveBlockV1)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.ArchiveBlockV1 parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.ArchiveBlockV1)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.ArchiveBlockV1.Builder newBuilder() {
         return (Blockchain.ArchiveBlockV1.Builder)DEFAULT_INSTANCE.createBuilder();
      }

      public static Blockchain.ArchiveBlockV1.Builder newBuilder(Blockchain.ArchiveBlockV1 prototype) {
         return (Blockchain.ArchiveBlockV1.Builder)DEFAULT_INSTANCE.createBuilder(prototype);
      }

      @Override
      public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
         switch(method) {
         case NEW_MUTABLE_INSTANCE:
            return new Blockchain.ArchiveBlockV1();
         case NEW_BUILDER:
            return new Blockchain.ArchiveBlockV1.Builder();
         case BUILD_MESSAGE_INFO:
            Object[] objects = new Object[]{"block_", "blockContents_", "signature_"};
            String info = "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\t\u0002\t\u0003\t";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
         case GET_DEFAULT_INSTANCE:
            return DEFAULT_INSTANCE;
         case GET_PARSER:
            Parser<Blockchain.ArchiveBlockV1> tmp = PARSER;
            if (tmp == null) {
               synchronized(Blockchain.ArchiveBlockV1.class) {
                  tmp = PARSER;
                  if (tmp == null) {
                     tmp = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                     PARSER = tmp;
                  }
               }
            }

            return tmp;
         case GET_MEMOIZED_IS_INITIALIZED:
            return (byte)1;
         case SET_MEMOIZED_IS_INITIALIZED:
            return null;
         default:
            throw new UnsupportedOperationException();
         }
      }

      public static Blockchain.ArchiveBlockV1 getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<Blockchain.ArchiveBlockV1> parser() {
         return DEFAULT_INSTANCE.getParserForType();
      }

      static {
         DEFAULT_INSTANCE = new Blockchain.ArchiveBlockV1();
         GeneratedMessageLite.registerDefaultInstance(ArchiveBlockV1.class, DEFAULT_INSTANCE);
      }

      public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<
         Blockchain.ArchiveBlockV1, Blockchain.ArchiveBlockV1.Builder>
         implements Blockchain.ArchiveBlockV1OrBuilder {
         private Builder() {
            super(Blockchain.ArchiveBlockV1.DEFAULT_INSTANCE);
         }
      }
   }

   public interface ArchiveBlockV1OrBuilder extends MessageLiteOrBuilder {
   }

   public static final class BlockSignature extends GeneratedMessageLite<BlockSignature, BlockSignature.Builder> implements Blockchain.BlockSignatureOrBuilder {
      public static final int SIGNATURE_FIELD_NUMBER = 1;
      public static final int SIGNER_FIELD_NUMBER = 2;
      public static final int SIGNED_AT_FIELD_NUMBER = 3;
      private static final Blockchain.BlockSignature DEFAULT_INSTANCE;
      private static volatile Parser<Blockchain.BlockSignature> PARSER;
      private EvroVanAPI.Ed25519Signature signature_;
      private EvroVanAPI.Ed25519Public signer_;
      private long signedAt_;

      private BlockSignature() {
      }

      public boolean hasSignature() {
         return this.signature_ != null;
      }

      public EvroVanAPI.Ed25519Signature getSignature() {
         return this.signature_ == null ? EvroVanAPI.Ed25519Signature.getDefaultInstance() : this.signature_;
      }

      private void setSignature(EvroVanAPI.Ed25519Signature value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.signature_ = value;
         }
      }

      private void mergeSignature(EvroVanAPI.Ed25519Signature value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            if (this.signature_ != null && this.signature_ != EvroVanAPI.Ed25519Signature.getDefaultInstance()) {
               this.signature_ = ((EvroVanAPI.Ed25519Signature.Builder)EvroVanAPI.Ed25519Signature.newBuilder(this.signature_).mergeFrom(value)).buildPartial();
            } else {
               this.signature_ = value;
            }

         }
      }

      private void clearSignature() {
         this.signature_ = null;
      }

      public boolean hasSigner() {
         return this.signer_ != null;
      }

      public EvroVanAPI.Ed25519Public getSigner() {
         return this.signer_ == null ? EvroVanAPI.Ed25519Public.getDefaultInstance() : this.signer_;
      }

      private void setSigner(EvroVanAPI.Ed25519Public value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.signer_ = value;
         }
      }

      private void mergeSigner(EvroVanAPI.Ed25519Public value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            if (this.signer_ != null && this.signer_ != EvroVanAPI.Ed25519Public.getDefaultInstance()) {
               this.signer_ = ((EvroVanAPI.Ed25519Public.Builder)EvroVanAPI.Ed25519Public.newBuilder(this.signer_).mergeFrom(value)).buildPartial();
            } else {
               this.signer_ = value;
            }

         }
      }

      private void clearSigner() {
         this.signer_ = null;
      }

      public long getSignedAt() {
         return this.signedAt_;
      }

      private void setSignedAt(long value) {
         this.signedAt_ = value;
      }

      private void clearSignedAt() {
         this.signedAt_ = 0L;
      }

      public static Blockchain.BlockSignature parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (Blockchain.BlockSignature)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.BlockSignature parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.BlockSignature)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.BlockSignature parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (Blockchain.BlockSignature)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.BlockSignature parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.BlockSignature)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.BlockSignature parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (Blockchain.BlockSignature)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.BlockSignature parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.BlockSignature)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.BlockSignature parseFrom(InputStream input) throws IOException {
         return (Blockchain.BlockSignature)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.BlockSignature parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.BlockSignature)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.BlockSignature parseDelimitedFrom(InputStream input) throws IOException {
         return (Blockchain.BlockSignature)parseDelimitedFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.BlockSignature parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.BlockSignature)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.BlockSignature parseFrom(CodedInputStream input) throws IOException {
         return (Blockchain.BlockSignature)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.BlockSignature parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.BlockSignature)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.BlockSignature.Builder newBuilder() {
         return (Blockchain.BlockSignature.Builder)DEFAULT_INSTANCE.createBuilder();
      }

      public static Blockchain.BlockSignature.Builder newBuilder(Blockchain.BlockSignature prototype) {
         return (Blockchain.BlockSignature.Builder)DEFAULT_INSTANCE.createBuilder(prototype);
      }

      @Override
      public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
         switch(method) {
         case NEW_MUTABLE_INSTANCE:
            return new Blockchain.BlockSignature();
         case NEW_BUILDER:
            return new Blockchain.BlockSignature.Builder();
         case BUILD_MESSAGE_INFO:
            Object[] objects = new Object[]{"signature_", "signer_", "signedAt_"};
            String info = "\u0000\u0003\u0000\u0000\u0001\u0003\u0003\u0000\u0000\u0000\u0001\t\u0002\t\u0003\u0003";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
         case GET_DEFAULT_INSTANCE:
            return DEFAULT_INSTANCE;
         case GET_PARSER:
            Parser<Blockchain.BlockSignature> tmp = PARSER;
            if (tmp == null) {
               synchronized(Blockchain.BlockSignature.class) {
                  tmp = PARSER;
                  if (tmp == null) {
                     tmp = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                     PARSER = tmp;
                  }
               }
            }

            return tmp;
         case GET_MEMOIZED_IS_INITIALIZED:
            return (byte)1;
         case SET_MEMOIZED_IS_INITIALIZED:
            return null;
         default:
            throw new UnsupportedOperationException();
         }
      }

      public static Blockchain.BlockSignature getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<Blockchain.BlockSignature> parser() {
         return DEFAULT_INSTANCE.getParserForType();
      }

      static {
         DEFAULT_INSTANCE = new Blockchain.BlockSignature();
         GeneratedMessageLite.registerDefaultInstance(BlockSignature.class, DEFAULT_INSTANCE);
      }

      public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<
         Blockchain.BlockSignature, Blockchain.BlockSignature.Builder>
         implements Blockchain.BlockSignatureOrBuilder {
         private Builder() {
            super(Blockchain.BlockSignature.DEFAULT_INSTANCE);
         }
      }
   }

   public interface BlockSignatureOrBuilder extends MessageLiteOrBuilder {
   }

   public static final class BlockContents extends GeneratedMessageLite<BlockContents, BlockContents.Builder> implements Blockchain.BlockContentsOrBuilder {
      public static final int KEY_IMAGES_FIELD_NUMBER = 1;
      public static final int OUTPUTS_FIELD_NUMBER = 2;
      public static final int VALIDATED_MINT_CONFIG_TXS_FIELD_NUMBER = 3;
      public static final int MINT_TXS_FIELD_NUMBER = 4;
      private static final Blockchain.BlockContents DEFAULT_INSTANCE;
      private static volatile Parser<Blockchain.BlockContents> PARSER;
      private Internal.ProtobufList<EvroVanAPI.KeyImage> keyImages_;
      private Internal.ProtobufList<EvroVanAPI.TxOut> outputs_;
      private Internal.ProtobufList<EvroVanAPI.ValidatedMintConfigTx> validatedMintConfigTxs_;
      private Internal.ProtobufList<EvroVanAPI.MintTx> mintTxs_;

      private BlockContents() {
         this.keyImages_ = emptyProtobufList();
         this.outputs_ = emptyProtobufList();
         this.validatedMintConfigTxs_ = emptyProtobufList();
         this.mintTxs_ = emptyProtobufList();
      }

      public List<EvroVanAPI.KeyImage> getKeyImagesList() {
         return this.keyImages_;
      }

      public List<? extends EvroVanAPI.KeyImageOrBuilder> getKeyImagesOrBuilderList() {
         return this.keyImages_;
      }

      public int getKeyImagesCount() {
         return this.keyImages_.size();
      }

      public EvroVanAPI.KeyImage getKeyImages(int index) {
         return (EvroVanAPI.KeyImage)this.keyImages_.get(index);
      }

      public EvroVanAPI.KeyImageOrBuilder getKeyImagesOrBuilder(int index) {
         return (EvroVanAPI.KeyImageOrBuilder)this.keyImages_.get(index);
      }

      private void ensureKeyImagesIsMutable() {
         Internal.ProtobufList<EvroVanAPI.KeyImage> tmp = this.keyImages_;
         if (!tmp.isModifiable()) {
            this.keyImages_ = mutableCopy(tmp);
         }

      }

      private void setKeyImages(int index, EvroVanAPI.KeyImage value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureKeyImagesIsMutable();
            this.keyImages_.set(index, value);
         }
      }

      private void addKeyImages(EvroVanAPI.KeyImage value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureKeyImagesIsMutable();
            this.keyImages_.add(value);
         }
      }

      private void addKeyImages(int index, EvroVanAPI.KeyImage value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureKeyImagesIsMutable();
            this.keyImages_.add(index, value);
         }
      }

      private void addAllKeyImages(Iterable<? extends EvroVanAPI.KeyImage> values) {
         this.ensureKeyImagesIsMutable();
         AbstractMessageLite.addAll(values, this.keyImages_);
      }

      private void clearKeyImages() {
         this.keyImages_ = emptyProtobufList();
      }

      private void removeKeyImages(int index) {
         this.ensureKeyImagesIsMutable();
         this.keyImages_.remove(index);
      }

      public List<EvroVanAPI.TxOut> getOutputsList() {
         return this.outputs_;
      }

      public List<? extends EvroVanAPI.TxOutOrBuilder> getOutputsOrBuilderList() {
         return this.outputs_;
      }

      public int getOutputsCount() {
         return this.outputs_.size();
      }

      public EvroVanAPI.TxOut getOutputs(int index) {
         return (EvroVanAPI.TxOut)this.outputs_.get(index);
      }

      public EvroVanAPI.TxOutOrBuilder getOutputsOrBuilder(int index) {
         return (EvroVanAPI.TxOutOrBuilder)this.outputs_.get(index);
      }

      private void ensureOutputsIsMutable() {
         Internal.ProtobufList<EvroVanAPI.TxOut> tmp = this.outputs_;
         if (!tmp.isModifiable()) {
            this.outputs_ = mutableCopy(tmp);
         }

      }

      private void setOutputs(int index, EvroVanAPI.TxOut value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureOutputsIsMutable();
            this.outputs_.set(index, value);
         }
      }

      private void addOutputs(EvroVanAPI.TxOut value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureOutputsIsMutable();
            this.outputs_.add(value);
         }
      }

      private void addOutputs(int index, EvroVanAPI.TxOut value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureOutputsIsMutable();
            this.outputs_.add(index, value);
         }
      }

      private void addAllOutputs(Iterable<? extends EvroVanAPI.TxOut> values) {
         this.ensureOutputsIsMutable();
         AbstractMessageLite.addAll(values, this.outputs_);
      }

      private void clearOutputs() {
         this.outputs_ = emptyProtobufList();
      }

      private void removeOutputs(int index) {
         this.ensureOutputsIsMutable();
         this.outputs_.remove(index);
      }

      public List<EvroVanAPI.ValidatedMintConfigTx> getValidatedMintConfigTxsList() {
         return this.validatedMintConfigTxs_;
      }

      public List<? extends EvroVanAPI.ValidatedMintConfigTxOrBuilder> getValidatedMintConfigTxsOrBuilderList() {
         return this.validatedMintConfigTxs_;
      }

      public int getValidatedMintConfigTxsCount() {
         return this.validatedMintConfigTxs_.size();
      }

      public EvroVanAPI.ValidatedMintConfigTx getValidatedMintConfigTxs(int index) {
         return (EvroVanAPI.ValidatedMintConfigTx)this.validatedMintConfigTxs_.get(index);
      }

      public EvroVanAPI.ValidatedMintConfigTxOrBuilder getValidatedMintConfigTxsOrBuilder(int index) {
         return (EvroVanAPI.ValidatedMintConfigTxOrBuilder)this.validatedMintConfigTxs_.get(index);
      }

      private void ensureValidatedMintConfigTxsIsMutable() {
         Internal.ProtobufList<EvroVanAPI.ValidatedMintConfigTx> tmp = this.validatedMintConfigTxs_;
         if (!tmp.isModifiable()) {
            this.validatedMintConfigTxs_ = mutableCopy(tmp);
         }

      }

      private void setValidatedMintConfigTxs(int index, EvroVanAPI.ValidatedMintConfigTx value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureValidatedMintConfigTxsIsMutable();
            this.validatedMintConfigTxs_.set(index, value);
         }
      }

      private void addValidatedMintConfigTxs(EvroVanAPI.ValidatedMintConfigTx value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureValidatedMintConfigTxsIsMutable();
            this.validatedMintConfigTxs_.add(value);
         }
      }

      private void addValidatedMintConfigTxs(int index, EvroVanAPI.ValidatedMintConfigTx value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureValidatedMintConfigTxsIsMutable();
            this.validatedMintConfigTxs_.add(index, value);
         }
      }

      private void addAllValidatedMintConfigTxs(Iterable<? extends EvroVanAPI.ValidatedMintConfigTx> values) {
         this.ensureValidatedMintConfigTxsIsMutable();
         AbstractMessageLite.addAll(values, this.validatedMintConfigTxs_);
      }

      private void clearValidatedMintConfigTxs() {
         this.validatedMintConfigTxs_ = emptyProtobufList();
      }

      private void removeValidatedMintConfigTxs(int index) {
         this.ensureValidatedMintConfigTxsIsMutable();
         this.validatedMintConfigTxs_.remove(index);
      }

      public List<EvroVanAPI.MintTx> getMintTxsList() {
         return this.mintTxs_;
      }

      public List<? extends EvroVanAPI.MintTxOrBuilder> getMintTxsOrBuilderList() {
         return this.mintTxs_;
      }

      public int getMintTxsCount() {
         return this.mintTxs_.size();
      }

      public EvroVanAPI.MintTx getMintTxs(int index) {
         return (EvroVanAPI.MintTx)this.mintTxs_.get(index);
      }

      public EvroVanAPI.MintTxOrBuilder getMintTxsOrBuilder(int index) {
         return (EvroVanAPI.MintTxOrBuilder)this.mintTxs_.get(index);
      }

      private void ensureMintTxsIsMutable() {
         Internal.ProtobufList<EvroVanAPI.MintTx> tmp = this.mintTxs_;
         if (!tmp.isModifiable()) {
            this.mintTxs_ = mutableCopy(tmp);
         }

      }

      private void setMintTxs(int index, EvroVanAPI.MintTx value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureMintTxsIsMutable();
            this.mintTxs_.set(index, value);
         }
      }

      private void addMintTxs(EvroVanAPI.MintTx value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureMintTxsIsMutable();
            this.mintTxs_.add(value);
         }
      }

      private void addMintTxs(int index, EvroVanAPI.MintTx value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.ensureMintTxsIsMutable();
            this.mintTxs_.add(index, value);
         }
      }

      private void addAllMintTxs(Iterable<? extends EvroVanAPI.MintTx> values) {
         this.ensureMintTxsIsMutable();
         AbstractMessageLite.addAll(values, this.mintTxs_);
      }

      private void clearMintTxs() {
         this.mintTxs_ = emptyProtobufList();
      }

      private void removeMintTxs(int index) {
         this.ensureMintTxsIsMutable();
         this.mintTxs_.remove(index);
      }

      public static Blockchain.BlockContents parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (Blockchain.BlockContents)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.BlockContents parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.BlockContents)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.BlockContents parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (Blockchain.BlockContents)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.BlockContents parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.BlockContents)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.BlockContents parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (Blockchain.BlockContents)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.BlockContents parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.BlockContents)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.BlockContents parseFrom(InputStream input) throws IOException {
         return (Blockchain.BlockContents)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.BlockContents parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.BlockContents)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.BlockContents parseDelimitedFrom(InputStream input) throws IOException {
         return (Blockchain.BlockContents)parseDelimitedFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.BlockContents parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.BlockContents)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.BlockContents parseFrom(CodedInputStream input) throws IOException {
         return (Blockchain.BlockContents)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.BlockContents parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.BlockContents)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.BlockContents.Builder newBuilder() {
         return (Blockchain.BlockContents.Builder)DEFAULT_INSTANCE.createBuilder();
      }

      public static Blockchain.BlockContents.Builder newBuilder(Blockchain.BlockContents prototype) {
         return (Blockchain.BlockContents.Builder)DEFAULT_INSTANCE.createBuilder(prototype);
      }

      @Override
      public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
         switch(method) {
         case NEW_MUTABLE_INSTANCE:
            return new Blockchain.BlockContents();
         case NEW_BUILDER:
            return new Blockchain.BlockContents.Builder();
         case BUILD_MESSAGE_INFO:
            Object[] objects = new Object[]{
               "keyImages_", EvroVanAPI.KeyImage.class, "outputs_", EvroVanAPI.TxOut.class, "validatedMintConfigTxs_", EvroVanAPI.ValidatedMintConfigTx.class, "mintTxs_", EvroVanAPI.MintTx.class
            };
            String info = "\u0000\u0004\u0000\u0000\u0001\u0004\u0004\u0000\u0004\u0000\u0001\u001b\u0002\u001b\u0003\u001b\u0004\u001b";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
         case GET_DEFAULT_INSTANCE:
            return DEFAULT_INSTANCE;
         case GET_PARSER:
            Parser<Blockchain.BlockContents> tmp = PARSER;
            if (tmp == null) {
               synchronized(Blockchain.BlockContents.class) {
                  tmp = PARSER;
                  if (tmp == null) {
                     tmp = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                     PARSER = tmp;
                  }
               }
            }

            return tmp;
         case GET_MEMOIZED_IS_INITIALIZED:
            return (byte)1;
         case SET_MEMOIZED_IS_INITIALIZED:
            return null;
         default:
            throw new UnsupportedOperationException();
         }
      }

      public static Blockchain.BlockContents getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<Blockchain.BlockContents> parser() {
         return DEFAULT_INSTANCE.getParserForType();
      }

      static {
         DEFAULT_INSTANCE = new Blockchain.BlockContents();
         GeneratedMessageLite.registerDefaultInstance(BlockContents.class, DEFAULT_INSTANCE);
      }

      public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<
         Blockchain.BlockContents, Blockchain.BlockContents.Builder>
         implements Blockchain.BlockContentsOrBuilder {
         private Builder() {
            super(Blockchain.BlockContents.DEFAULT_INSTANCE);
         }
      }
   }

   public interface BlockContentsOrBuilder extends MessageLiteOrBuilder {
   }

   public static final class Block extends GeneratedMessageLite<Block, Block.Builder> implements Blockchain.BlockOrBuilder {
      public static final int ID_FIELD_NUMBER = 1;
      public static final int VERSION_FIELD_NUMBER = 2;
      public static final int PARENT_ID_FIELD_NUMBER = 3;
      public static final int INDEX_FIELD_NUMBER = 4;
      public static final int CUMULATIVE_TXO_COUNT_FIELD_NUMBER = 5;
      public static final int ROOT_ELEMENT_FIELD_NUMBER = 6;
      public static final int CONTENTS_HASH_FIELD_NUMBER = 7;
      private static final Blockchain.Block DEFAULT_INSTANCE;
      private static volatile Parser<Blockchain.Block> PARSER;
      private Blockchain.BlockID id_;
      private int version_;
      private Blockchain.BlockID parentId_;
      private long index_;
      private long cumulativeTxoCount_;
      private EvroVanAPI.TxOutMembershipElement rootElement_;
      private Blockchain.BlockContentsHash contentsHash_;

      private Block() {
      }

      public boolean hasId() {
         return this.id_ != null;
      }

      public Blockchain.BlockID getId() {
         return this.id_ == null ? Blockchain.BlockID.getDefaultInstance() : this.id_;
      }

      private void setId(Blockchain.BlockID value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.id_ = value;
         }
      }

      private void mergeId(Blockchain.BlockID value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            if (this.id_ != null && this.id_ != Blockchain.BlockID.getDefaultInstance()) {
               this.id_ = ((Blockchain.BlockID.Builder)Blockchain.BlockID.newBuilder(this.id_).mergeFrom(value)).buildPartial();
            } else {
               this.id_ = value;
            }

         }
      }

      private void clearId() {
         this.id_ = null;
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

      public boolean hasParentId() {
         return this.parentId_ != null;
      }

      public Blockchain.BlockID getParentId() {
         return this.parentId_ == null ? Blockchain.BlockID.getDefaultInstance() : this.parentId_;
      }

      private void setParentId(Blockchain.BlockID value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.parentId_ = value;
         }
      }

      private void mergeParentId(Blockchain.BlockID value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            if (this.parentId_ != null && this.parentId_ != Blockchain.BlockID.getDefaultInstance()) {
               this.parentId_ = ((Blockchain.BlockID.Builder)Blockchain.BlockID.newBuilder(this.parentId_).mergeFrom(value)).buildPartial();
            } else {
               this.parentId_ = value;
            }

         }
      }

      private void clearParentId() {
         this.parentId_ = null;
      }

      public long getIndex() {
         return this.index_;
      }

      private void setIndex(long value) {
         this.index_ = value;
      }

      private void clearIndex() {
         this.index_ = 0L;
      }

      public long getCumulativeTxoCount() {
         return this.cumulativeTxoCount_;
      }

      private void setCumulativeTxoCount(long value) {
         this.cumulativeTxoCount_ = value;
      }

      private void clearCumulativeTxoCount() {
         this.cumulativeTxoCount_ = 0L;
      }

      public boolean hasRootElement() {
         return this.rootElement_ != null;
      }

      public EvroVanAPI.TxOutMembershipElement getRootElement() {
         return this.rootElement_ == null ? EvroVanAPI.TxOutMembershipElement.getDefaultInstance() : this.rootElement_;
      }

      private void setRootElement(EvroVanAPI.TxOutMembershipElement value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.rootElement_ = value;
         }
      }

      private void mergeRootElement(EvroVanAPI.TxOutMembershipElement value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            if (this.rootElement_ != null && this.rootElement_ != EvroVanAPI.TxOutMembershipElement.getDefaultInstance()) {
               this.rootElement_ = ((EvroVanAPI.TxOutMembershipElement.Builder)EvroVanAPI.TxOutMembershipElement.newBuilder(this.rootElement_).mergeFrom(value)).buildPartial();
            } else {
               this.rootElement_ = value;
            }

         }
      }

      private void clearRootElement() {
         this.rootElement_ = null;
      }

      public boolean hasContentsHash() {
         return this.contentsHash_ != null;
      }

      public Blockchain.BlockContentsHash getContentsHash() {
         return this.contentsHash_ == null ? Blockchain.BlockContentsHash.getDefaultInstance() : this.contentsHash_;
      }

      private void setContentsHash(Blockchain.BlockContentsHash value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.contentsHash_ = value;
         }
      }

      private void mergeContentsHash(Blockchain.BlockContentsHash value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            if (this.contentsHash_ != null && this.contentsHash_ != Blockchain.BlockContentsHash.getDefaultInstance()) {
               this.contentsHash_ = ((Blockchain.BlockContentsHash.Builder)Blockchain.BlockContentsHash.newBuilder(this.contentsHash_).mergeFrom(value)).buildPartial();
            } else {
               this.contentsHash_ = value;
            }

         }
      }

      private void clearContentsHash() {
         this.contentsHash_ = null;
      }

      public static Blockchain.Block parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (Blockchain.Block)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.Block parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.Block)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.Block parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (Blockchain.Block)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.Block parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.Block)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.Block parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (Blockchain.Block)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.Block parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.Block)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.Block parseFrom(InputStream input) throws IOException {
         return (Blockchain.Block)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.Block parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.Block)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.Block parseDelimitedFrom(InputStream input) throws IOException {
         return (Blockchain.Block)parseDelimitedFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.Block parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.Block)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.Block parseFrom(CodedInputStream input) throws IOException {
         return (Blockchain.Block)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.Block parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.Block)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.Block.Builder newBuilder() {
         return (Blockchain.Block.Builder)DEFAULT_INSTANCE.createBuilder();
      }

      public static Blockchain.Block.Builder newBuilder(Blockchain.Block prototype) {
         return (Blockchain.Block.Builder)DEFAULT_INSTANCE.createBuilder(prototype);
      }

      @Override
      public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
         switch(method) {
         case NEW_MUTABLE_INSTANCE:
            return new Blockchain.Block();
         case NEW_BUILDER:
            return new Blockchain.Block.Builder();
         case BUILD_MESSAGE_INFO:
            Object[] objects = new Object[]{"id_", "version_", "parentId_", "index_", "cumulativeTxoCount_", "rootElement_", "contentsHash_"};
            String info = "\u0000\u0007\u0000\u0000\u0001\u0007\u0007\u0000\u0000\u0000\u0001\t\u0002\u000b\u0003\t\u0004\u0003\u0005\u0003\u0006\t\u0007\t";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
         case GET_DEFAULT_INSTANCE:
            return DEFAULT_INSTANCE;
         case GET_PARSER:
            Parser<Blockchain.Block> tmp = PARSER;
            if (tmp == null) {
               synchronized(Blockchain.Block.class) {
                  tmp = PARSER;
                  if (tmp == null) {
                     tmp = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                     PARSER = tmp;
                  }
               }
            }

            return tmp;
         case GET_MEMOIZED_IS_INITIALIZED:
            return (byte)1;
         case SET_MEMOIZED_IS_INITIALIZED:
            return null;
         default:
            throw new UnsupportedOperationException();
         }
      }

      public static Blockchain.Block getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<Blockchain.Block> parser() {
         return DEFAULT_INSTANCE.getParserForType();
      }

      static {
         DEFAULT_INSTANCE = new Blockchain.Block();
         GeneratedMessageLite.registerDefaultInstance(Block.class, DEFAULT_INSTANCE);
      }

      public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<
         Blockchain.Block, Blockchain.Block.Builder>
         implements Blockchain.BlockOrBuilder {
         private Builder() {
            super(Blockchain.Block.DEFAULT_INSTANCE);
         }
      }
   }

   public interface BlockOrBuilder extends MessageLiteOrBuilder {
   }

   public static final class BlockContentsHash extends GeneratedMessageLite<BlockContentsHash, BlockContentsHash.Builder> implements Blockchain.BlockContentsHashOrBuilder {
      public static final int DATA_FIELD_NUMBER = 1;
      private static final Blockchain.BlockContentsHash DEFAULT_INSTANCE;
      private static volatile Parser<Blockchain.BlockContentsHash> PARSER;
      private ByteString data_;

      private BlockContentsHash() {
         this.data_ = ByteString.EMPTY;
      }

      public ByteString getData() {
         return this.data_;
      }

      private void setData(ByteString value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.data_ = value;
         }
      }

      private void clearData() {
         this.data_ = getDefaultInstance().getData();
      }

      public static Blockchain.BlockContentsHash parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (Blockchain.BlockContentsHash)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.BlockContentsHash parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.BlockContentsHash)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.BlockContentsHash parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (Blockchain.BlockContentsHash)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.BlockContentsHash parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.BlockContentsHash)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.BlockContentsHash parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (Blockchain.BlockContentsHash)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.BlockContentsHash parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.BlockContentsHash)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.BlockContentsHash parseFrom(InputStream input) throws IOException {
         return (Blockchain.BlockContentsHash)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.BlockContentsHash parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.BlockContentsHash)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.BlockContentsHash parseDelimitedFrom(InputStream input) throws IOException {
         return (Blockchain.BlockContentsHash)parseDelimitedFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.BlockContentsHash parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.BlockContentsHash)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.BlockContentsHash parseFrom(CodedInputStream input) throws IOException {
         return (Blockchain.BlockContentsHash)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.BlockContentsHash parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.BlockContentsHash)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.BlockContentsHash.Builder newBuilder() {
         return (Blockchain.BlockContentsHash.Builder)DEFAULT_INSTANCE.createBuilder();
      }

      public static Blockchain.BlockContentsHash.Builder newBuilder(Blockchain.BlockContentsHash prototype) {
         return (Blockchain.BlockContentsHash.Builder)DEFAULT_INSTANCE.createBuilder(prototype);
      }

      @Override
      public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
         switch(method) {
         case NEW_MUTABLE_INSTANCE:
            return new Blockchain.BlockContentsHash();
         case NEW_BUILDER:
            return new Blockchain.BlockContentsHash.Builder();
         case BUILD_MESSAGE_INFO:
            Object[] objects = new Object[]{"data_"};
            String info = "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\n";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
         case GET_DEFAULT_INSTANCE:
            return DEFAULT_INSTANCE;
         case GET_PARSER:
            Parser<Blockchain.BlockContentsHash> tmp = PARSER;
            if (tmp == null) {
               synchronized(Blockchain.BlockContentsHash.class) {
                  tmp = PARSER;
                  if (tmp == null) {
                     tmp = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                     PARSER = tmp;
                  }
               }
            }

            return tmp;
         case GET_MEMOIZED_IS_INITIALIZED:
            return (byte)1;
         case SET_MEMOIZED_IS_INITIALIZED:
            return null;
         default:
            throw new UnsupportedOperationException();
         }
      }

      public static Blockchain.BlockContentsHash getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<Blockchain.BlockContentsHash> parser() {
         return DEFAULT_INSTANCE.getParserForType();
      }

      static {
         DEFAULT_INSTANCE = new Blockchain.BlockContentsHash();
         GeneratedMessageLite.registerDefaultInstance(BlockContentsHash.class, DEFAULT_INSTANCE);
      }

      public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<
         Blockchain.BlockContentsHash, Blockchain.BlockContentsHash.Builder>
         implements Blockchain.BlockContentsHashOrBuilder {
         private Builder() {
            super(Blockchain.BlockContentsHash.DEFAULT_INSTANCE);
         }
      }
   }

   public interface BlockContentsHashOrBuilder extends MessageLiteOrBuilder {
   }

   public static final class BlockID extends GeneratedMessageLite<BlockID, BlockID.Builder> implements Blockchain.BlockIDOrBuilder {
      public static final int DATA_FIELD_NUMBER = 1;
      private static final Blockchain.BlockID DEFAULT_INSTANCE;
      private static volatile Parser<Blockchain.BlockID> PARSER;
      private ByteString data_;

      private BlockID() {
         this.data_ = ByteString.EMPTY;
      }

      public ByteString getData() {
         return this.data_;
      }

      private void setData(ByteString value) {
         if (value == null) {
            throw new NullPointerException();
         } else {
            this.data_ = value;
         }
      }

      private void clearData() {
         this.data_ = getDefaultInstance().getData();
      }

      public static Blockchain.BlockID parseFrom(ByteBuffer data) throws InvalidProtocolBufferException {
         return (Blockchain.BlockID)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.BlockID parseFrom(ByteBuffer data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.BlockID)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.BlockID parseFrom(ByteString data) throws InvalidProtocolBufferException {
         return (Blockchain.BlockID)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.BlockID parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.BlockID)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.BlockID parseFrom(byte[] data) throws InvalidProtocolBufferException {
         return (Blockchain.BlockID)parseFrom(DEFAULT_INSTANCE, data);
      }

      public static Blockchain.BlockID parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
         return (Blockchain.BlockID)parseFrom(DEFAULT_INSTANCE, data, extensionRegistry);
      }

      public static Blockchain.BlockID parseFrom(InputStream input) throws IOException {
         return (Blockchain.BlockID)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.BlockID parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.BlockID)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.BlockID parseDelimitedFrom(InputStream input) throws IOException {
         return (Blockchain.BlockID)parseDelimitedFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.BlockID parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.BlockID)parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.BlockID parseFrom(CodedInputStream input) throws IOException {
         return (Blockchain.BlockID)parseFrom(DEFAULT_INSTANCE, input);
      }

      public static Blockchain.BlockID parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
         return (Blockchain.BlockID)parseFrom(DEFAULT_INSTANCE, input, extensionRegistry);
      }

      public static Blockchain.BlockID.Builder newBuilder() {
         return (Blockchain.BlockID.Builder)DEFAULT_INSTANCE.createBuilder();
      }

      public static Blockchain.BlockID.Builder newBuilder(Blockchain.BlockID prototype) {
         return (Blockchain.BlockID.Builder)DEFAULT_INSTANCE.createBuilder(prototype);
      }

      @Override
      public final Object dynamicMethod(MethodToInvoke method, Object arg0, Object arg1) {
         switch(method) {
         case NEW_MUTABLE_INSTANCE:
            return new Blockchain.BlockID();
         case NEW_BUILDER:
            return new Blockchain.BlockID.Builder();
         case BUILD_MESSAGE_INFO:
            Object[] objects = new Object[]{"data_"};
            String info = "\u0000\u0001\u0000\u0000\u0001\u0001\u0001\u0000\u0000\u0000\u0001\n";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
         case GET_DEFAULT_INSTANCE:
            return DEFAULT_INSTANCE;
         case GET_PARSER:
            Parser<Blockchain.BlockID> tmp = PARSER;
            if (tmp == null) {
               synchronized(Blockchain.BlockID.class) {
                  tmp = PARSER;
                  if (tmp == null) {
                     tmp = new DefaultInstanceBasedParser(DEFAULT_INSTANCE);
                     PARSER = tmp;
                  }
               }
            }

            return tmp;
         case GET_MEMOIZED_IS_INITIALIZED:
            return (byte)1;
         case SET_MEMOIZED_IS_INITIALIZED:
            return null;
         default:
            throw new UnsupportedOperationException();
         }
      }

      public static Blockchain.BlockID getDefaultInstance() {
         return DEFAULT_INSTANCE;
      }

      public static Parser<Blockchain.BlockID> parser() {
         return DEFAULT_INSTANCE.getParserForType();
      }

      static {
         DEFAULT_INSTANCE = new Blockchain.BlockID();
         GeneratedMessageLite.registerDefaultInstance(BlockID.class, DEFAULT_INSTANCE);
      }

      public static final class Builder extends com.google.protobuf.GeneratedMessageLite.Builder<
         Blockchain.BlockID, Blockchain.BlockID.Builder>
         implements Blockchain.BlockIDOrBuilder {
         private Builder() {
            super(Blockchain.BlockID.DEFAULT_INSTANCE);
         }
      }
   }

   public interface BlockIDOrBuilder extends MessageLiteOrBuilder {
   }
}
