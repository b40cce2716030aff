/*
 * Defines the gRPC contract for a two-method service named dratania.FogViewAPI. It holds lazily
 * built unary method descriptors for Auth and Query, a server base class, and three client stub
 * flavors. Each descriptor uses protobuf-lite marshallers and is built once under a class-wide
 * lock, then shared by the stubs and the server base. Client calls go from a stub through
 * ClientCalls using a descriptor getter. Server calls arrive in MethodHandlers, which routes by an
 * integer method id to the FogViewAPIImplBase override. Only the blocking stub declares auth and
 * query calls; the async and future stubs carry a channel and options but no call methods.
 */
package dratania;

import io.grpc.protobuf.lite.ProtoLiteUtils;

/**
 * The Fog View API
 */
public final class FogViewAPIGrpc {

  // Static method descriptors that strictly reflect the proto.
  public static volatile io.grpc.MethodDescriptor<attest.Attest.AuthMessage,
      attest.Attest.AuthMessage> getAuthMethod;

  /**
   * Uses double-checked locking. The first read of the volatile field skips the lock once the
   * descriptor exists, and the second read inside the lock keeps two racing threads from each
   * building a descriptor. The local copy means the fast path reads the volatile field only once.
   */
  public static io.grpc.MethodDescriptor<attest.Attest.AuthMessage,
      attest.Attest.AuthMessage> getAuthMethod() {
    io.grpc.MethodDescriptor<attest.Attest.AuthMessage, attest.Attest.AuthMessage> getAuthMethod;
    if ((getAuthMethod = FogViewAPIGrpc.getAuthMethod) == null) {
      synchronized (FogViewAPIGrpc.class) {
        if ((getAuthMethod = FogViewAPIGrpc.getAuthMethod) == null) {
          // Assigns both the shared field and the local, so the return below uses the new
          // descriptor without rereading the volatile. The full name becomes
          // dratania.FogViewAPI/Auth, which is the path the server must register. Both marshallers
          // use AuthMessage's default instance as the parsing prototype.
          FogViewAPIGrpc.getAuthMethod = getAuthMethod =
              io.grpc.MethodDescriptor.<attest.Attest.AuthMessage, attest.Attest.AuthMessage>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "dratania.FogViewAPI", "Auth"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoLiteUtils.marshaller(
                  attest.Attest.AuthMessage.getDefaultInstance()))
              .setResponseMarshaller(ProtoLiteUtils.marshaller(
                  attest.Attest.AuthMessage.getDefaultInstance()))
              .build();
        }
      }
    }
    return getAuthMethod;
  }

  public static volatile io.grpc.MethodDescriptor<attest.Attest.Message,
      attest.Attest.Message> getQueryMethod;

  /**
   * Follows the same lazy, locked construction as getAuthMethod, but for Query, with Message as
   * both the request and response type; the full name is dratania.FogViewAPI/Query.
   */
  public static io.grpc.MethodDescriptor<attest.Attest.Message,
      attest.Attest.Message> getQueryMethod() {
    io.grpc.MethodDescriptor<attest.Attest.Message, attest.Attest.Message> getQueryMethod;
    if ((getQueryMethod = FogViewAPIGrpc.getQueryMethod) == null) {
      synchronized (FogViewAPIGrpc.class) {
        if ((getQueryMethod = FogViewAPIGrpc.getQueryMethod) == null) {
          FogViewAPIGrpc.getQueryMethod = getQueryMethod =
              io.grpc.MethodDescriptor.<attest.Attest.Message, attest.Attest.Message>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "dratania.FogViewAPI", "Query"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(ProtoLiteUtils.marshaller(
                  attest.Attest.Message.getDefaultInstance()))
              .setResponseMarshaller(ProtoLiteUtils.marshaller(
                  attest.Attest.Message.getDefaultInstance()))
              .build();
        }
      }
    }
    return getQueryMethod;
  }

  /**
   * Creates a new blocking-style stub for the service
   */
  public static FogViewAPIBlockingStub newBlockingStub(
      io.grpc.Channel channel) {
    // Passes a one-off StubFactory so AbstractBlockingStub.newStub builds the stub with default
    // CallOptions. Later option changes on the stub go through build to produce copies.
    return io.grpc.stub.AbstractBlockingStub.newStub(
        new io.grpc.stub.AbstractStub.StubFactory<FogViewAPIBlockingStub>() {
          @Override
          public FogViewAPIBlockingStub newStub(
              io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
            return new FogViewAPIBlockingStub(channel, callOptions);
          }
        }, channel);
  }

  /**
   * <pre>
   * The Fog View API
   * </pre>
   */
  public static abstract class FogViewAPIImplBase implements io.grpc.BindableService {

    /**
     * <pre>
     * Authenticate
     * </pre>
     */
    public void auth(attest.Attest.AuthMessage request,
        io.grpc.stub.StreamObserver<attest.Attest.AuthMessage> responseObserver) {
      // The default body fails the call with an UNIMPLEMENTED status through the observer, so a
      // subclass must override this to answer Auth.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getAuthMethod(), responseObserver);
    }

    /**
     * <pre>
     * Query
     * </pre>
     */
    public void query(attest.Attest.Message request,
        io.grpc.stub.StreamObserver<attest.Attest.Message> responseObserver) {
      // Also fails with UNIMPLEMENTED until a subclass overrides it to answer Query.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getQueryMethod(), responseObserver);
    }
  }

  /**
   * <pre>
   * The Fog View API
   * </pre>
   */
  public static final class FogViewAPIStub extends io.grpc.stub.AbstractAsyncStub<FogViewAPIStub> {
    /**
     * Package-private so FogViewAPIStubFactory, in the same package, can construct it.
     */
    FogViewAPIStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls this when options change, for example through withDeadline, so each
     * derived stub keeps this subtype, channel and new options.
     */
    @Override
    public FogViewAPIStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new FogViewAPIStub(channel, callOptions);
    }
  }

  /**
   * <pre>
   * The Fog View API
   * </pre>
   */
  public static final class FogViewAPIBlockingStub extends io.grpc.stub.AbstractBlockingStub<FogViewAPIBlockingStub> {
    /**
     * Private, so code outside FogViewAPIGrpc gets instances only through newBlockingStub or
     * build.
     */
    private FogViewAPIBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Same copy rule as the async stub's build: a change of options yields a new blocking stub on
     * the same channel.
     */
    @Override
    public FogViewAPIBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new FogViewAPIBlockingStub(channel, callOptions);
    }

    /**
     * <pre>
     * Authenticate
     * </pre>
     */
    public attest.Attest.AuthMessage auth(attest.Attest.AuthMessage request) {
      // Sends one request and blocks the calling thread until the single response arrives; a
      // failed call surfaces as a StatusRuntimeException thrown by ClientCalls.
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getAuthMethod(), getCallOptions(), request);
    }

    /**
     * <pre>
     * Query
     * </pre>
     */
    public attest.Attest.Message query(attest.Attest.Message request) {
      return io.grpc.stub.ClientCalls.blockingUnaryCall(
          getChannel(), getQueryMethod(), getCallOptions(), request);
    }
  }

  /**
   * <pre>
   * The Fog View API
   * </pre>
   */
  public static final class FogViewAPIFutureStub extends io.grpc.stub.AbstractFutureStub<FogViewAPIFutureStub> {
    FogViewAPIFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Rebuilds the future stub with new options, as the other stubs' build methods do.
     */
    @Override
    public FogViewAPIFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new FogViewAPIFutureStub(channel, callOptions);
    }
  }

  /**
   * These are the ids that MethodHandlers.invoke switches on; each must match the case that casts
   * to that method's message types.
   */
  private static final int METHODID_AUTH = 0;
  private static final int METHODID_QUERY = 1;

  /**
   * Implements all four server-call shapes so one class can serve any method kind, but only the
   * unary invoke below dispatches to real handlers.
   */
  public static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * Both fields must be set before invoke runs; with a null serviceImpl, the first call throws a
     * NullPointerException.
     */
    public FogViewAPIImplBase serviceImpl;
    public int methodId;

    @Override
    @SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // For example, methodId 1 routes to query after casting the request to Message, while any id
      // other than 0 or 1 throws AssertionError.
      switch (methodId) {
        case METHODID_AUTH:
          serviceImpl.auth((attest.Attest.AuthMessage) request,
              (io.grpc.stub.StreamObserver<attest.Attest.AuthMessage>) responseObserver);
          break;
        case METHODID_QUERY:
          serviceImpl.query((attest.Attest.Message) request,
              (io.grpc.stub.StreamObserver<attest.Attest.Message>) responseObserver);
          break;
        default:
          throw new AssertionError();
      }
    }

    @Override
    @SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // This is the streaming entry point, and neither method here streams, so every id reaches
      // the default and throws.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }

}
