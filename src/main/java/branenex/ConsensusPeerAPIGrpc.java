/*
 * Describes the branenex.ConsensusPeerAPI service to gRPC. It has four unary methods, and each
 * one's MethodDescriptor is built lazily and then cached; the descriptor fixes the method's full
 * name and its protobuf-lite marshallers. Clients get async, blocking and future stub types, each
 * holding a channel and call options. On the server, a subclass of ConsensusPeerAPIImplBase
 * overrides the calls it serves, and MethodHandlers routes each incoming request to one of those
 * methods by the integer method ID it holds. The cached descriptor fields are the only shared
 * state, and they are built under the class lock.
 */
package branenex;

import attest.Attest;

import brasalor.ConsensusCommon;

/**
 * Descriptors, stubs and server dispatch for branenex.ConsensusPeerAPI. Its messages come
 * from the attest, brasalor and branenex types.
 */
public final class ConsensusPeerAPIGrpc {

  // Static method descriptors that strictly reflect the proto.
  public static volatile io.grpc.MethodDescriptor<Attest.Message,
      ConsensusCommon.ProposeTxResponse> getPeerTxProposeMethod;

  /**
   * Returns the PeerTxPropose descriptor, building it on first use with double-checked locking so
   * that later callers get the same instance.
   */
  public static io.grpc.MethodDescriptor<Attest.Message,
      ConsensusCommon.ProposeTxResponse> getPeerTxProposeMethod() {
    // Copying the field into a local lets the fast path read the volatile field only once when the
    // descriptor already exists.
    io.grpc.MethodDescriptor<Attest.Message, ConsensusCommon.ProposeTxResponse> getPeerTxProposeMethod;
    // Fast path: once the descriptor is built, no lock is taken.
    if ((getPeerTxProposeMethod = ConsensusPeerAPIGrpc.getPeerTxProposeMethod) == null) {
      // All four getters lock the same class monitor, so first-time builds of any of the
      // descriptors run one at a time.
      synchronized (ConsensusPeerAPIGrpc.class) {
        // The second check runs under the lock: a thread that waited here while another thread
        // built the descriptor must reuse that one and not build a second.
        if ((getPeerTxProposeMethod = ConsensusPeerAPIGrpc.getPeerTxProposeMethod) == null) {
          // The volatile field is written only after build() has finished, so threads on the fast
          // path see a fully built descriptor; the chained assignment also fills the local that is
          // returned.
          ConsensusPeerAPIGrpc.getPeerTxProposeMethod = getPeerTxProposeMethod =
              io.grpc.MethodDescriptor.<Attest.Message, ConsensusCommon.ProposeTxResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "branenex.ConsensusPeerAPI", "PeerTxPropose"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  Attest.Message.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ConsensusCommon.ProposeTxResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getPeerTxProposeMethod;
  }

  /**
   * Null until getSendConsensusMsgMethod() first runs; that getter fills it under the class lock,
   * using the same pattern as PeerTxPropose.
   */
  public static volatile io.grpc.MethodDescriptor<ConsensusPeer.ConsensusMsg,
      ConsensusPeer.ConsensusMsgResponse> getSendConsensusMsgMethod;

  public static io.grpc.MethodDescriptor<ConsensusPeer.ConsensusMsg,
      ConsensusPeer.ConsensusMsgResponse> getSendConsensusMsgMethod() {
    io.grpc.MethodDescriptor<ConsensusPeer.ConsensusMsg, ConsensusPeer.ConsensusMsgResponse> getSendConsensusMsgMethod;
    if ((getSendConsensusMsgMethod = ConsensusPeerAPIGrpc.getSendConsensusMsgMethod) == null) {
      synchronized (ConsensusPeerAPIGrpc.class) {
        if ((getSendConsensusMsgMethod = ConsensusPeerAPIGrpc.getSendConsensusMsgMethod) == null) {
          ConsensusPeerAPIGrpc.getSendConsensusMsgMethod = getSendConsensusMsgMethod =
              io.grpc.MethodDescriptor.<ConsensusPeer.ConsensusMsg, ConsensusPeer.ConsensusMsgResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "branenex.ConsensusPeerAPI", "SendConsensusMsg"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ConsensusPeer.ConsensusMsg.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ConsensusPeer.ConsensusMsgResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getSendConsensusMsgMethod;
  }

  /**
   * GetLatestMsg takes the well-known Empty message as its request, so callers send no fields and
   * the request marshaller parses with Empty's default instance.
   */
  public static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      ConsensusPeer.GetLatestMsgResponse> getGetLatestMsgMethod;

  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      ConsensusPeer.GetLatestMsgResponse> getGetLatestMsgMethod() {
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, ConsensusPeer.GetLatestMsgResponse> getGetLatestMsgMethod;
    if ((getGetLatestMsgMethod = ConsensusPeerAPIGrpc.getGetLatestMsgMethod) == null) {
      synchronized (ConsensusPeerAPIGrpc.class) {
        if ((getGetLatestMsgMethod = ConsensusPeerAPIGrpc.getGetLatestMsgMethod) == null) {
          ConsensusPeerAPIGrpc.getGetLatestMsgMethod = getGetLatestMsgMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, ConsensusPeer.GetLatestMsgResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "branenex.ConsensusPeerAPI", "GetLatestMsg"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ConsensusPeer.GetLatestMsgResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetLatestMsgMethod;
  }

  public static volatile io.grpc.MethodDescriptor<ConsensusPeer.GetTxsRequest,
      ConsensusPeer.GetTxsResponse> getGetTxsMethod;

  public static io.grpc.MethodDescriptor<ConsensusPeer.GetTxsRequest,
      ConsensusPeer.GetTxsResponse> getGetTxsMethod() {
    io.grpc.MethodDescriptor<ConsensusPeer.GetTxsRequest, ConsensusPeer.GetTxsResponse> getGetTxsMethod;
    if ((getGetTxsMethod = ConsensusPeerAPIGrpc.getGetTxsMethod) == null) {
      synchronized (ConsensusPeerAPIGrpc.class) {
        if ((getGetTxsMethod = ConsensusPeerAPIGrpc.getGetTxsMethod) == null) {
          // The full name built here is branenex.ConsensusPeerAPI/GetTxs, and the server's
          // registered name must match it for calls to reach getTxs.
          ConsensusPeerAPIGrpc.getGetTxsMethod = getGetTxsMethod =
              io.grpc.MethodDescriptor.<ConsensusPeer.GetTxsRequest, ConsensusPeer.GetTxsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(
                  "branenex.ConsensusPeerAPI", "GetTxs"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ConsensusPeer.GetTxsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ConsensusPeer.GetTxsResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetTxsMethod;
  }

  /**
   * Server base: each method answers with an UNIMPLEMENTED status until a subclass overrides it.
   * Because the class is abstract, bindService from BindableService is left to that subclass.
   */
  public static abstract class ConsensusPeerAPIImplBase implements io.grpc.BindableService {

    public void peerTxPropose(Attest.Message request,
        io.grpc.stub.StreamObserver<ConsensusCommon.ProposeTxResponse> responseObserver) {
      // Passing the descriptor lets the UNIMPLEMENTED status name the full method,
      // branenex.ConsensusPeerAPI/PeerTxPropose.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getPeerTxProposeMethod(), responseObserver);
    }

    /**
     * Default reply for SendConsensusMsg: the request is ignored and the observer receives an
     * UNIMPLEMENTED status.
     */
    public void sendConsensusMsg(ConsensusPeer.ConsensusMsg request,
        io.grpc.stub.StreamObserver<ConsensusPeer.ConsensusMsgResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSendConsensusMsgMethod(), responseObserver);
    }

    public void getLatestMsg(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<ConsensusPeer.GetLatestMsgResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetLatestMsgMethod(), responseObserver);
    }

    public void getTxs(ConsensusPeer.GetTxsRequest request,
        io.grpc.stub.StreamObserver<ConsensusPeer.GetTxsResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetTxsMethod(), responseObserver);
    }
  }

  /**
   * Async stub holding a channel and call options; its constructor is package-private, so
   * instances come from ConsensusPeerAPIStubFactory or other code in branenex.
   */
  public static final class ConsensusPeerAPIStub extends io.grpc.stub.AbstractAsyncStub<ConsensusPeerAPIStub> {
    ConsensusPeerAPIStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * AbstractStub calls build whenever it derives a copy with changed options, such as a new
     * deadline, so build must return this same stub type.
     */
    @java.lang.Override
    public ConsensusPeerAPIStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ConsensusPeerAPIStub(channel, callOptions);
    }
  }

  /**
   * Blocking stub; the same build contract applies, and ConsensusPeerAPIBlockingStubFactory
   * creates it through the package-private constructor.
   */
  public static final class ConsensusPeerAPIBlockingStub extends io.grpc.stub.AbstractBlockingStub<ConsensusPeerAPIBlockingStub> {
    ConsensusPeerAPIBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    public ConsensusPeerAPIBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ConsensusPeerAPIBlockingStub(channel, callOptions);
    }
  }

  /**
   * Future stub built the same way; ConsensusPeerAPIFutureStubFactory reaches its package-private
   * constructor.
   */
  public static final class ConsensusPeerAPIFutureStub extends io.grpc.stub.AbstractFutureStub<ConsensusPeerAPIFutureStub> {
    ConsensusPeerAPIFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    @java.lang.Override
    public ConsensusPeerAPIFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new ConsensusPeerAPIFutureStub(channel, callOptions);
    }
  }

  /**
   * These IDs are the switch keys in MethodHandlers. Each must stay unique and match the
   * descriptor its handler is paired with; for example, 3 pairs with GetTxs.
   */
  private static final int METHODID_PEER_TX_PROPOSE = 0;
  private static final int METHODID_SEND_CONSENSUS_MSG = 1;
  private static final int METHODID_GET_LATEST_MSG = 2;
  private static final int METHODID_GET_TXS = 3;

  /**
   * One handler object per method. It implements all four ServerCalls shapes, but only the unary
   * invoke has cases.
   */
  public static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * Both fields must be set before gRPC calls invoke; with a valid methodId, a null serviceImpl
     * fails with NullPointerException at dispatch.
     */
    public ConsensusPeerAPIImplBase serviceImpl;
    public int methodId;

    /**
     * Unary dispatch: methodId picks the service method, and the casts restore the types produced
     * by the descriptor's marshallers. With methodId 3, the request is cast to GetTxsRequest and
     * passed to getTxs; pairing an ID with the wrong descriptor fails at the request cast with
     * ClassCastException.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      switch (methodId) {
        case METHODID_PEER_TX_PROPOSE:
          serviceImpl.peerTxPropose((Attest.Message) request,
              (io.grpc.stub.StreamObserver<ConsensusCommon.ProposeTxResponse>) responseObserver);
          break;
        case METHODID_SEND_CONSENSUS_MSG:
          serviceImpl.sendConsensusMsg((ConsensusPeer.ConsensusMsg) request,
              (io.grpc.stub.StreamObserver<ConsensusPeer.ConsensusMsgResponse>) responseObserver);
          break;
        case METHODID_GET_LATEST_MSG:
          serviceImpl.getLatestMsg((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<ConsensusPeer.GetLatestMsgResponse>) responseObserver);
          break;
        case METHODID_GET_TXS:
          serviceImpl.getTxs((ConsensusPeer.GetTxsRequest) request,
              (io.grpc.stub.StreamObserver<ConsensusPeer.GetTxsResponse>) responseObserver);
          break;
        // An ID outside 0 to 3 means the handler was set up wrongly, so the call fails with
        // AssertionError instead of being dropped.
        default:
          throw new AssertionError();
      }
    }

    /**
     * Streaming entry point: it has no cases because all four descriptors are UNARY, so any
     * methodId that reaches it throws AssertionError.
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
