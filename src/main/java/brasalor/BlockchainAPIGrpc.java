/*
 * Describes the brasalor.BlockchainAPI service to gRPC. It has two unary methods, GetLastBlockInfo
 * and GetBlocks, whose descriptors are built lazily and cached under the class lock.
 * newBlockingStub gives clients a blocking stub whose getLastBlockInfo waits on the calling thread
 * for the reply. On the server, a subclass of BlockchainAPIImplBase overrides the calls it serves,
 * and MethodHandlers routes each request to it by method ID.
 */
package brasalor;

/**
 * Holds the gRPC method descriptors, stub factories and server dispatch for the
 * brasalor.BlockchainAPI service.
 */
public final class BlockchainAPIGrpc {

  // Static method descriptors that strictly reflect the proto.
  public static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      ConsensusCommon.LastBlockInfoResponse> getGetLastBlockInfoMethod;

  /**
   * Built once with double-checked locking: the local copy avoids a second volatile read, and the
   * re-check inside the lock stops two threads from each building a descriptor.
   */
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      ConsensusCommon.LastBlockInfoResponse> getGetLastBlockInfoMethod() {
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, ConsensusCommon.LastBlockInfoResponse> getGetLastBlockInfoMethod;
    if ((getGetLastBlockInfoMethod = BlockchainAPIGrpc.getGetLastBlockInfoMethod) == null) {
      synchronized (BlockchainAPIGrpc.class) {
        if ((getGetLastBlockInfoMethod = BlockchainAPIGrpc.getGetLastBlockInfoMethod) == null) {
          // The volatile field is assigned only after build() returns, so readers on the fast path
          // never see a half-built descriptor.
          BlockchainAPIGrpc.getGetLastBlockInfoMethod = getGetLastBlockInfoMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, ConsensusCommon.LastBlockInfoResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "brasalor.BlockchainAPI", "GetLastBlockInfo"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ConsensusCommon.LastBlockInfoResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetLastBlockInfoMethod;
  }

  /**
   * Null until getGetBlocksMethod() first runs; that getter fills it under the same class lock
   * that GetLastBlockInfo uses.
   */
  public static volatile io.grpc.MethodDescriptor<ConsensusCommon.BlocksRequest,
      ConsensusCommon.BlocksResponse> getGetBlocksMethod;

  public static io.grpc.MethodDescriptor<ConsensusCommon.BlocksRequest,
      ConsensusCommon.BlocksResponse> getGetBlocksMethod() {
    io.grpc.MethodDescriptor<ConsensusCommon.BlocksRequest, ConsensusCommon.BlocksResponse> getGetBlocksMethod;
    if ((getGetBlocksMethod = BlockchainAPIGrpc.getGetBlocksMethod) == null) {
      synchronized (BlockchainAPIGrpc.class) {
        if ((getGetBlocksMethod = BlockchainAPIGrpc.getGetBlocksMethod) == null) {
          BlockchainAPIGrpc.getGetBlocksMethod = getGetBlocksMethod =
              io.grpc.MethodDescriptor.<ConsensusCommon.BlocksRequest, ConsensusCommon.BlocksResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "brasalor.BlockchainAPI", "GetBlocks"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ConsensusCommon.BlocksRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ConsensusCommon.BlocksResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetBlocksMethod;
  }

  /**
   * Creates a new blocking-style stub for the service
   */
  public static BlockchainAPIBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The blocking stub's constructor is private, so the factory is an anonymous class defined
    // here; the outer class can reach a nested class's private constructor.
    io.grpc.stub.AbstractStub.StubFactory<BlockchainAPIBlockingStub> factory =
      new io.grpc.stub.AbstractStub.StubFactory<BlockchainAPIBlockingStub>() {
        @java.lang.Override
        public BlockchainAPIBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
          return new BlockchainAPIBlockingStub(channel, callOptions);
        }
      };
    // AbstractStub.newStub pairs the factory with the channel and default call options; copies
    // with other options are made later through build.
    return BlockchainAPIBlockingStub.newStub(factory, channel);
  }

  /**
   * Both methods answer UNIMPLEMENTED until a subclass overrides them; because this class is
   * abstract, the subclass also supplies bindService.
   */
  public static abstract class BlockchainAPIImplBase implements io.grpc.BindableService {

    public void getLastBlockInfo(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<ConsensusCommon.LastBlockInfoResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetLastBlockInfoMethod(), responseObserver);
    }

    public void getBlocks(ConsensusCommon.BlocksRequest request,
        io.grpc.stub.StreamObserver<ConsensusCommon.BlocksResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetBlocksMethod(), responseObserver);
    }
  }

  /**
   * Async stub; BlockchainAPIStubFactory calls its package-private constructor.
   */
  public static final class BlockchainAPIStub extends io.grpc.stub.AbstractAsyncStub<BlockchainAPIStub> {
    BlockchainAPIStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    public BlockchainAPIStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new BlockchainAPIStub(channel, callOptions);
    }
  }

  public static final class BlockchainAPIBlockingStub extends io.grpc.stub.AbstractBlockingStub<BlockchainAPIBlockingStub> {
    /**
     * Unlike the other stubs' constructors, this one is private, so only code inside
     * BlockchainAPIGrpc, such as newBlockingStub, can create the stub directly.
     */
    private BlockchainAPIBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    public BlockchainAPIBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new BlockchainAPIBlockingStub(channel, callOptions);
    }

    /**
     * Sends the request and blocks the calling thread until the GetLastBlockInfo reply arrives,
     * using this stub's channel and call options, including any deadline; a failed call surfaces
     * as StatusRuntimeException.
     */
    public ConsensusCommon.LastBlockInfoResponse getLastBlockInfo(com.google.protobuf.Empty request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetLastBlockInfoMethod(), getCallOptions(), request);
    }
  }

  /**
   * Future stub; BlockchainAPIFutureStubFactory reaches its package-private constructor.
   */
  public static final class BlockchainAPIFutureStub extends io.grpc.stub.AbstractFutureStub<BlockchainAPIFutureStub> {
    BlockchainAPIFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    public BlockchainAPIFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new BlockchainAPIFutureStub(channel, callOptions);
    }
  }

  /**
   * Switch keys for MethodHandlers: 0 dispatches to getLastBlockInfo and 1 to getBlocks.
   */
  private static final int METHODID_GET_LAST_BLOCK_INFO = 0;
  private static final int METHODID_GET_BLOCKS = 1;

  /**
   * Implements every ServerCalls shape, but only unary dispatch has cases; serviceImpl and
   * methodId must be set before the first invoke.
   */
  public static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    public BlockchainAPIImplBase serviceImpl;
    public int methodId;

    /**
     * With methodId 1, the request is cast to BlocksRequest and passed to getBlocks along with a
     * retyped observer; if the ID and descriptor do not match, the call fails at the request cast.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_GET_LAST_BLOCK_INFO:
          serviceImpl.getLastBlockInfo((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<ConsensusCommon.LastBlockInfoResponse>) responseObserver);
          break;
        case METHODID_GET_BLOCKS:
          serviceImpl.getBlocks((ConsensusCommon.BlocksRequest) request,
              (io.grpc.stub.StreamObserver<ConsensusCommon.BlocksResponse>) responseObserver);
          break;
        // Any other ID fails at once with AssertionError.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Both descriptors are UNARY, so the streaming entry point has no cases and always throws
     * AssertionError.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }
}
