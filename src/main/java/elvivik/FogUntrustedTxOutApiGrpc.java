/*
 * Defines the gRPC descriptor, client stubs and server dispatch for elvivik.FogUntrustedTxOutApi,
 * which sends a TxOutRequest and gets back a TxOutResponse. The single descriptor is built lazily
 * and shared by the blocking stub and the server base, so both use the same name and marshallers.
 * Callers get a blocking stub from newBlockingStub, and the async and future stubs from the
 * StubFactory classes in this package. On the server, MethodHandlers passes calls with id 0 to a
 * FogUntrustedTxOutApiImplBase subclass.
 */
package elvivik;

/**
 * Stubs, server base and descriptor for elvivik.FogUntrustedTxOutApi, whose only method,
 * GetTxOuts, is unary.
 */
public final class FogUntrustedTxOutApiGrpc {

  // Static method descriptors that strictly reflect the proto.
  public static volatile io.grpc.MethodDescriptor<Ledger.TxOutRequest,
      Ledger.TxOutResponse> getGetTxOutsMethod;

  /**
   * Built once under the class lock and cached, with the full name
   * "elvivik.FogUntrustedTxOutApi/GetTxOuts". Request and response are different types, so each
   * marshaller gets its own default instance as prototype.
   */
  public static io.grpc.MethodDescriptor<Ledger.TxOutRequest,
      Ledger.TxOutResponse> getGetTxOutsMethod() {
    // Copying the field into a local means the fast path costs one volatile read once the
    // descriptor exists.
    io.grpc.MethodDescriptor<Ledger.TxOutRequest, Ledger.TxOutResponse> getGetTxOutsMethod;
    if ((getGetTxOutsMethod = FogUntrustedTxOutApiGrpc.getGetTxOutsMethod) == null) {
      // The second null check under the class lock keeps threads that raced past the first check
      // from each building a descriptor.
      synchronized (FogUntrustedTxOutApiGrpc.class) {
        if ((getGetTxOutsMethod = FogUntrustedTxOutApiGrpc.getGetTxOutsMethod) == null) {
          // The volatile field is set only with a finished descriptor, so readers outside the lock
          // never see a partly built one.
          FogUntrustedTxOutApiGrpc.getGetTxOutsMethod = getGetTxOutsMethod = 
              io.grpc.MethodDescriptor.<Ledger.TxOutRequest, Ledger.TxOutResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "elvivik.FogUntrustedTxOutApi", "GetTxOuts"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  Ledger.TxOutRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  Ledger.TxOutResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetTxOutsMethod;
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static FogUntrustedTxOutApiBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // The anonymous factory is nested in this class, so it can call the blocking stub's private
    // constructor; newStub pairs it with the channel and default CallOptions.
    return io.grpc.stub.AbstractBlockingStub.newStub(
        new io.grpc.stub.AbstractStub.StubFactory<FogUntrustedTxOutApiBlockingStub>() {
          @Override
          public FogUntrustedTxOutApiBlockingStub newStub(io.grpc.Channel channel,
              io.grpc.CallOptions callOptions) {
            return new FogUntrustedTxOutApiBlockingStub(channel, callOptions);
          }
        }, channel);
  }

  /**
   * Subclasses override getTxOuts; if it is left as is, the method replies with an UNIMPLEMENTED
   * status naming GetTxOuts.
   */
  public static abstract class FogUntrustedTxOutApiImplBase implements io.grpc.BindableService {

    public void getTxOuts(Ledger.TxOutRequest request,
        io.grpc.stub.StreamObserver<Ledger.TxOutResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetTxOutsMethod(), responseObserver);
    }
  }

  /**
   * The constructor is package-private so that FogUntrustedTxOutApiStubFactory can use it; build
   * makes the copy AbstractStub needs when call options change.
   */
  public static final class FogUntrustedTxOutApiStub extends io.grpc.stub.AbstractAsyncStub<FogUntrustedTxOutApiStub> {
    FogUntrustedTxOutApiStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    public FogUntrustedTxOutApiStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new FogUntrustedTxOutApiStub(channel, callOptions);
    }
  }

  /**
   * The constructor is private, so outside code obtains this stub through newBlockingStub, and
   * copies with new options come from build.
   */
  public static final class FogUntrustedTxOutApiBlockingStub extends io.grpc.stub.AbstractBlockingStub<FogUntrustedTxOutApiBlockingStub> {
    private FogUntrustedTxOutApiBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    public FogUntrustedTxOutApiBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new FogUntrustedTxOutApiBlockingStub(channel, callOptions);
    }

    /**
     * Blocks the calling thread until the server replies with one TxOutResponse; a failed call
     * throws a StatusRuntimeException rather than returning.
     */
    public Ledger.TxOutResponse getTxOuts(Ledger.TxOutRequest request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetTxOutsMethod(), getCallOptions(), request);
    }
  }

  /**
   * Created through FogUntrustedTxOutApiFutureStubFactory; build copies the stub when call options
   * change.
   */
  public static final class FogUntrustedTxOutApiFutureStub extends io.grpc.stub.AbstractFutureStub<FogUntrustedTxOutApiFutureStub> {
    FogUntrustedTxOutApiFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    public FogUntrustedTxOutApiFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new FogUntrustedTxOutApiFutureStub(channel, callOptions);
    }
  }

  /**
   * This is the only id MethodHandlers accepts; a handler set up with any other value throws
   * AssertionError on invoke.
   */
  private static final int METHODID_GET_TX_OUTS = 0;

  /**
   * Implements all four call shapes so that one class can back any method, though only the unary
   * invoke has a case here.
   */
  public static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * serviceImpl and methodId must both be set before invoke runs, since the switch reads the id
     * and then calls into the implementation.
     */
    public FogUntrustedTxOutApiImplBase serviceImpl;
    public int methodId;

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_GET_TX_OUTS:
          // The unchecked casts hold only if this handler was registered for the GetTxOuts
          // descriptor, whose types are TxOutRequest and TxOutResponse.
          serviceImpl.getTxOuts((Ledger.TxOutRequest) request,
              (io.grpc.stub.StreamObserver<Ledger.TxOutResponse>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // This service has no streaming method, so every id falls through to AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }
}
