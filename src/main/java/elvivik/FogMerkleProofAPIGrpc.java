/*
 * Holds the gRPC call descriptors, client stubs and server dispatch for the
 * elvivik.FogMerkleProofAPI service. Each descriptor is built lazily once and then shared by every
 * stub and by the server base, so client and server agree on method name and message marshalling.
 * Callers get a blocking stub from newBlockingStub, and the async and future stubs through the
 * StubFactory classes in this package. Each stub carries a channel and CallOptions pair, and build
 * makes a new copy when options change. On the server, MethodHandlers routes an incoming call by
 * its methodId to the matching method of a FogMerkleProofAPIImplBase subclass.
 */
package elvivik;

/**
 * Client stubs, server base and call descriptors for the elvivik.FogMerkleProofAPI service.
 * Both of its methods are unary: one request and one reply.
 */
public final class FogMerkleProofAPIGrpc {

  // Static method descriptors that strictly reflect the proto.
  public static volatile io.grpc.MethodDescriptor<attest.Attest.AuthMessage,
      attest.Attest.AuthMessage> getAuthMethod;

  /**
   * Builds the Auth descriptor on first use and caches it. The full name becomes
   * "elvivik.FogMerkleProofAPI/Auth", and it must match the name the server registers.
   */
  public static io.grpc.MethodDescriptor<attest.Attest.AuthMessage,
      attest.Attest.AuthMessage> getAuthMethod() {
    // Reads the volatile field once into a local, so after the first build the fast path costs a
    // single volatile read and takes no lock.
    io.grpc.MethodDescriptor<attest.Attest.AuthMessage, attest.Attest.AuthMessage> getAuthMethod;
    if ((getAuthMethod = FogMerkleProofAPIGrpc.getAuthMethod) == null) {
      // Only early callers reach the class lock; the second null check inside it stops two threads
      // that both saw null from each building a descriptor.
      synchronized (FogMerkleProofAPIGrpc.class) {
        if ((getAuthMethod = FogMerkleProofAPIGrpc.getAuthMethod) == null) {
          // The field is assigned only after build returns a complete descriptor, and because it
          // is volatile, other threads see the finished object without taking the lock. Both
          // marshallers use the AuthMessage default instance as the prototype for parsing bytes
          // off the wire.
          FogMerkleProofAPIGrpc.getAuthMethod = getAuthMethod = 
              io.grpc.MethodDescriptor.<attest.Attest.AuthMessage, attest.Attest.AuthMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "elvivik.FogMerkleProofAPI", "Auth"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  attest.Attest.AuthMessage.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  attest.Attest.AuthMessage.getDefaultInstance()))
              .build();
        }
      }
    }
    return getAuthMethod;
  }

  /**
   * Cached descriptor for GetOutputs, filled in by getGetOutputsMethod and null until that method
   * first runs.
   */
  public static volatile io.grpc.MethodDescriptor<attest.Attest.Message,
      attest.Attest.Message> getGetOutputsMethod;

  /**
   * Uses the same double-checked lazy build as getAuthMethod, giving
   * "elvivik.FogMerkleProofAPI/GetOutputs" with Message as both the request and the response type.
   */
  public static io.grpc.MethodDescriptor<attest.Attest.Message,
      attest.Attest.Message> getGetOutputsMethod() {
    io.grpc.MethodDescriptor<attest.Attest.Message, attest.Attest.Message> getGetOutputsMethod;
    if ((getGetOutputsMethod = FogMerkleProofAPIGrpc.getGetOutputsMethod) == null) {
      synchronized (FogMerkleProofAPIGrpc.class) {
        if ((getGetOutputsMethod = FogMerkleProofAPIGrpc.getGetOutputsMethod) == null) {
          FogMerkleProofAPIGrpc.getGetOutputsMethod = getGetOutputsMethod = 
              io.grpc.MethodDescriptor.<attest.Attest.Message, attest.Attest.Message>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "elvivik.FogMerkleProofAPI", "GetOutputs"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  attest.Attest.Message.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  attest.Attest.Message.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetOutputsMethod;
  }

  /**
   * Creates a new blocking-style stub that supports unary and streaming output calls on the service
   */
  public static FogMerkleProofAPIBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // AbstractBlockingStub.newStub passes the channel and default CallOptions to this anonymous
    // factory, which can reach the private constructor because it is nested in the same top-level
    // class.
    return io.grpc.stub.AbstractBlockingStub.newStub(
        new io.grpc.stub.AbstractStub.StubFactory<FogMerkleProofAPIBlockingStub>() {
          @Override
          public FogMerkleProofAPIBlockingStub newStub(io.grpc.Channel channel,
              io.grpc.CallOptions callOptions) {
            return new FogMerkleProofAPIBlockingStub(channel, callOptions);
          }
        }, channel);
  }

  /**
   * Subclasses override auth and getOutputs; any method left as is answers the caller with an
   * UNIMPLEMENTED status instead of a reply.
   */
  public static abstract class FogMerkleProofAPIImplBase implements io.grpc.BindableService {

    public void auth(attest.Attest.AuthMessage request,
        io.grpc.stub.StreamObserver<attest.Attest.AuthMessage> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getAuthMethod(), responseObserver);
    }

    public void getOutputs(attest.Attest.Message request,
        io.grpc.stub.StreamObserver<attest.Attest.Message> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetOutputsMethod(), responseObserver);
    }
  }

  /**
   * The constructor is package-private so that FogMerkleProofAPIStubFactory can create this stub;
   * AbstractStub calls build to copy it when options such as a deadline change.
   */
  public static final class FogMerkleProofAPIStub extends io.grpc.stub.AbstractAsyncStub<FogMerkleProofAPIStub> {
    FogMerkleProofAPIStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    public FogMerkleProofAPIStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new FogMerkleProofAPIStub(channel, callOptions);
    }
  }

  /**
   * The constructor is private, so callers outside this class obtain this stub through
   * newBlockingStub, and copies with new options come from build.
   */
  public static final class FogMerkleProofAPIBlockingStub extends io.grpc.stub.AbstractBlockingStub<FogMerkleProofAPIBlockingStub> {
    private FogMerkleProofAPIBlockingStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    public FogMerkleProofAPIBlockingStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new FogMerkleProofAPIBlockingStub(channel, callOptions);
    }

    /**
     * Sends one Message on this stub's channel with its call options and blocks the calling thread
     * until the reply arrives; a failed call surfaces as a StatusRuntimeException.
     */
    public attest.Attest.Message getOutputs(attest.Attest.Message request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getGetOutputsMethod(), getCallOptions(), request);
    }
  }

  /**
   * Created through FogMerkleProofAPIFutureStubFactory by way of the package-private constructor;
   * build copies the stub for new call options.
   */
  public static final class FogMerkleProofAPIFutureStub extends io.grpc.stub.AbstractFutureStub<FogMerkleProofAPIFutureStub> {
    FogMerkleProofAPIFutureStub(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @Override
    public FogMerkleProofAPIFutureStub build(io.grpc.Channel channel,
        io.grpc.CallOptions callOptions) {
      return new FogMerkleProofAPIFutureStub(channel, callOptions);
    }
  }

  /**
   * MethodHandlers switches on these ids; each must stay distinct and match the id a handler is
   * set up with.
   */
  private static final int METHODID_AUTH = 0;
  private static final int METHODID_GET_OUTPUTS = 1;

  /**
   * One class covers all four gRPC call shapes, but only the unary invoke has cases, since both
   * service methods are unary.
   */
  public static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * Both fields must be set before the server calls invoke: methodId picks the method and
     * serviceImpl receives the call.
     */
    public FogMerkleProofAPIImplBase serviceImpl;
    public int methodId;

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // For example, methodId 1 casts the request to Message and calls getOutputs; the unchecked
      // casts hold only if the handler was paired with the matching descriptor.
      switch (methodId) {
        case METHODID_AUTH:
          serviceImpl.auth((attest.Attest.AuthMessage) request,
              (io.grpc.stub.StreamObserver<attest.Attest.AuthMessage>) responseObserver);
          break;
        case METHODID_GET_OUTPUTS:
          serviceImpl.getOutputs((attest.Attest.Message) request,
              (io.grpc.stub.StreamObserver<attest.Attest.Message>) responseObserver);
          break;
        // An id with no case means the handler was set up with an unknown id, which is reported as
        // an AssertionError.
        default:
          throw new AssertionError();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // This service has no streaming method, so every id reaches default and throws
      // AssertionError.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }
}
