/*
 * Describes a service of eleven unary calls, each tied to a MethodDescriptor that is built lazily
 * and cached in its own public volatile static field. The descriptor getters hold each call's full
 * path, request and response types, and marshallers. The server base passes these descriptors to
 * the gRPC unimplemented helper, and MethodHandlers uses int ids that must line up with them. On
 * the server, a MethodHandlers instance pairs one id with an AccountIngestAPIImplBase, casts the
 * untyped request and observer to that call's concrete types, and calls the matching method. The
 * three stub classes only carry a channel and call options. No call order is required: any getter
 * may run first from any thread, and the locked re-check stops concurrent first callers from each
 * building a descriptor.
 */
package mellania;

/**
 * Groups the descriptors, server base, client stubs and dispatch table for
 * mellania.AccountIngestAPI. It is final and has only static members.
 */
public final class AccountIngestAPIGrpc {

  /**
   * Prefix of every full method name built below; changing it changes the wire path of all eleven
   * calls, so client and server must be built with the same value.
   */
  public static final String SERVICE_NAME = "mellania.AccountIngestAPI";

  // Static method descriptors that strictly reflect the proto.
  public static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      ingest_common.IngestCommon.IngestSummary> getGetStatusMethod;

  /**
   * Returns the GetStatus descriptor, building it on the first call; later calls read the cached
   * field without taking the lock. The request is protobuf Empty, so a caller sends no fields and
   * gets an IngestSummary back.
   */
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      ingest_common.IngestCommon.IngestSummary> getGetStatusMethod() {
    // The local copy means the volatile field is read once per check, and the method returns
    // exactly the value it tested, even if another thread writes the field in between.
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, ingest_common.IngestCommon.IngestSummary> getGetStatusMethod;
    // First check, without the lock: once the descriptor exists, calls end here with no
    // synchronization.
    if ((getGetStatusMethod = AccountIngestAPIGrpc.getGetStatusMethod) == null) {
      // All eleven getters lock the same class monitor, so first-time builds of different
      // descriptors also wait on each other, not just builds of the same one.
      synchronized (AccountIngestAPIGrpc.class) {
        // Second check under the lock: a thread that waited here while another thread built the
        // descriptor finds it set and reuses it, so every caller after the first build gets the
        // same instance.
        if ((getGetStatusMethod = AccountIngestAPIGrpc.getGetStatusMethod) == null) {
          // Writing the volatile field after build() publishes a finished descriptor, so unlocked
          // readers that see it non-null also see its contents. The path comes from
          // generateFullMethodName, e.g. "mellania.AccountIngestAPI/GetStatus". Each
          // marshaller takes a message's default instance, whose parser decodes incoming bytes for
          // that type. Every descriptor is also flagged for local trace sampling.
          AccountIngestAPIGrpc.getGetStatusMethod = getGetStatusMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, ingest_common.IngestCommon.IngestSummary>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetStatus"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ingest_common.IngestCommon.IngestSummary.getDefaultInstance()))
              .build();
        }
      }
    }
    // Never null here: either the first check found a built descriptor or this call built one
    // under the lock.
    return getGetStatusMethod;
  }

  /**
   * Cache for the NewKeys descriptor; null until getNewKeysMethod first runs, then read by every
   * later caller without locking.
   */
  public static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      ingest_common.IngestCommon.IngestSummary> getNewKeysMethod;

  /**
   * Same lazy double-checked pattern as getGetStatusMethod. The request and response types are the
   * same as for GetStatus, so only the full method name tells the two calls apart on the wire.
   */
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      ingest_common.IngestCommon.IngestSummary> getNewKeysMethod() {
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, ingest_common.IngestCommon.IngestSummary> getNewKeysMethod;
    if ((getNewKeysMethod = AccountIngestAPIGrpc.getNewKeysMethod) == null) {
      synchronized (AccountIngestAPIGrpc.class) {
        if ((getNewKeysMethod = AccountIngestAPIGrpc.getNewKeysMethod) == null) {
          // Built like GetStatus apart from the name, so the path becomes
          // "mellania.AccountIngestAPI/NewKeys".
          AccountIngestAPIGrpc.getNewKeysMethod = getNewKeysMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, ingest_common.IngestCommon.IngestSummary>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "NewKeys"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ingest_common.IngestCommon.IngestSummary.getDefaultInstance()))
              .build();
        }
      }
    }
    return getNewKeysMethod;
  }

  /**
   * Cache for the SetPubkeyExpiryWindow descriptor, null until the getter below first builds it;
   * it is public and volatile like the other ten caches.
   */
  public static volatile io.grpc.MethodDescriptor<mellania.Ingest.SetPubkeyExpiryWindowRequest,
      ingest_common.IngestCommon.IngestSummary> getSetPubkeyExpiryWindowMethod;

  /**
   * SetPubkeyExpiryWindow takes its own request type from mellania.Ingest and answers with
   * IngestSummary.
   */
  public static io.grpc.MethodDescriptor<mellania.Ingest.SetPubkeyExpiryWindowRequest,
      ingest_common.IngestCommon.IngestSummary> getSetPubkeyExpiryWindowMethod() {
    io.grpc.MethodDescriptor<mellania.Ingest.SetPubkeyExpiryWindowRequest, ingest_common.IngestCommon.IngestSummary> getSetPubkeyExpiryWindowMethod;
    if ((getSetPubkeyExpiryWindowMethod = AccountIngestAPIGrpc.getSetPubkeyExpiryWindowMethod) == null) {
      synchronized (AccountIngestAPIGrpc.class) {
        if ((getSetPubkeyExpiryWindowMethod = AccountIngestAPIGrpc.getSetPubkeyExpiryWindowMethod) == null) {
          // The request marshaller is bound to SetPubkeyExpiryWindowRequest, so a server decodes
          // incoming bytes into that class. MethodHandlers.invoke casts to that class for id 2, so
          // the two must stay in step.
          AccountIngestAPIGrpc.getSetPubkeyExpiryWindowMethod = getSetPubkeyExpiryWindowMethod =
              io.grpc.MethodDescriptor.<mellania.Ingest.SetPubkeyExpiryWindowRequest, ingest_common.IngestCommon.IngestSummary>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "SetPubkeyExpiryWindow"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  mellania.Ingest.SetPubkeyExpiryWindowRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ingest_common.IngestCommon.IngestSummary.getDefaultInstance()))
              .build();
        }
      }
    }
    return getSetPubkeyExpiryWindowMethod;
  }

  /**
   * Cache for the SetPeers descriptor; filled on the first getSetPeersMethod call and reused
   * afterwards.
   */
  public static volatile io.grpc.MethodDescriptor<ingest_common.IngestCommon.SetPeersRequest,
      ingest_common.IngestCommon.IngestSummary> getSetPeersMethod;

  /**
   * SetPeers takes SetPeersRequest from ingest_common rather than mellania, and answers with
   * IngestSummary.
   */
  public static io.grpc.MethodDescriptor<ingest_common.IngestCommon.SetPeersRequest,
      ingest_common.IngestCommon.IngestSummary> getSetPeersMethod() {
    io.grpc.MethodDescriptor<ingest_common.IngestCommon.SetPeersRequest, ingest_common.IngestCommon.IngestSummary> getSetPeersMethod;
    if ((getSetPeersMethod = AccountIngestAPIGrpc.getSetPeersMethod) == null) {
      synchronized (AccountIngestAPIGrpc.class) {
        if ((getSetPeersMethod = AccountIngestAPIGrpc.getSetPeersMethod) == null) {
          // The request marshaller must parse the same class that MethodHandlers.invoke casts to
          // for METHODID_SET_PEERS. If the two drifted apart, the code would still compile but
          // would throw ClassCastException at dispatch, because the casts in invoke are unchecked.
          AccountIngestAPIGrpc.getSetPeersMethod = getSetPeersMethod =
              io.grpc.MethodDescriptor.<ingest_common.IngestCommon.SetPeersRequest, ingest_common.IngestCommon.IngestSummary>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "SetPeers"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ingest_common.IngestCommon.SetPeersRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ingest_common.IngestCommon.IngestSummary.getDefaultInstance()))
              .build();
        }
      }
    }
    return getSetPeersMethod;
  }

  /**
   * Cache for the Activate descriptor, lazily filled like the others.
   */
  public static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      ingest_common.IngestCommon.IngestSummary> getActivateMethod;

  /**
   * Activate, Retire and Unretire all take Empty and return IngestSummary, so each call carries no
   * input, and the reply summary is the caller's only result apart from the status.
   */
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      ingest_common.IngestCommon.IngestSummary> getActivateMethod() {
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, ingest_common.IngestCommon.IngestSummary> getActivateMethod;
    if ((getActivateMethod = AccountIngestAPIGrpc.getActivateMethod) == null) {
      synchronized (AccountIngestAPIGrpc.class) {
        if ((getActivateMethod = AccountIngestAPIGrpc.getActivateMethod) == null) {
          AccountIngestAPIGrpc.getActivateMethod = getActivateMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, ingest_common.IngestCommon.IngestSummary>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Activate"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ingest_common.IngestCommon.IngestSummary.getDefaultInstance()))
              .build();
        }
      }
    }
    return getActivateMethod;
  }

  /**
   * Cache for the Retire descriptor; null until getRetireMethod first builds it.
   */
  public static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      ingest_common.IngestCommon.IngestSummary> getRetireMethod;

  /**
   * Built with the same builder chain as Activate, differing only in the name "Retire". A change
   * to that chain, such as the tracing flag, affects only this one call unless it is repeated in
   * every getter.
   */
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      ingest_common.IngestCommon.IngestSummary> getRetireMethod() {
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, ingest_common.IngestCommon.IngestSummary> getRetireMethod;
    if ((getRetireMethod = AccountIngestAPIGrpc.getRetireMethod) == null) {
      synchronized (AccountIngestAPIGrpc.class) {
        if ((getRetireMethod = AccountIngestAPIGrpc.getRetireMethod) == null) {
          AccountIngestAPIGrpc.getRetireMethod = getRetireMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, ingest_common.IngestCommon.IngestSummary>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Retire"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ingest_common.IngestCommon.IngestSummary.getDefaultInstance()))
              .build();
        }
      }
    }
    return getRetireMethod;
  }

  public static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      ingest_common.IngestCommon.IngestSummary> getUnretireMethod;

  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      ingest_common.IngestCommon.IngestSummary> getUnretireMethod() {
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, ingest_common.IngestCommon.IngestSummary> getUnretireMethod;
    if ((getUnretireMethod = AccountIngestAPIGrpc.getUnretireMethod) == null) {
      synchronized (AccountIngestAPIGrpc.class) {
        if ((getUnretireMethod = AccountIngestAPIGrpc.getUnretireMethod) == null) {
          // The full path here is "mellania.AccountIngestAPI/Unretire"; a server registered under
          // another name would answer this call as unknown.
          AccountIngestAPIGrpc.getUnretireMethod = getUnretireMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, ingest_common.IngestCommon.IngestSummary>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "Unretire"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ingest_common.IngestCommon.IngestSummary.getDefaultInstance()))
              .build();
        }
      }
    }
    return getUnretireMethod;
  }

  /**
   * The only call whose response is Empty: the server returns no data, so a client learns only
   * whether the call succeeded, from its status.
   */
  public static volatile io.grpc.MethodDescriptor<mellania.Ingest.ReportLostIngressKeyRequest,
      com.google.protobuf.Empty> getReportLostIngressKeyMethod;

  public static io.grpc.MethodDescriptor<mellania.Ingest.ReportLostIngressKeyRequest,
      com.google.protobuf.Empty> getReportLostIngressKeyMethod() {
    io.grpc.MethodDescriptor<mellania.Ingest.ReportLostIngressKeyRequest, com.google.protobuf.Empty> getReportLostIngressKeyMethod;
    if ((getReportLostIngressKeyMethod = AccountIngestAPIGrpc.getReportLostIngressKeyMethod) == null) {
      synchronized (AccountIngestAPIGrpc.class) {
        if ((getReportLostIngressKeyMethod = AccountIngestAPIGrpc.getReportLostIngressKeyMethod) == null) {
          AccountIngestAPIGrpc.getReportLostIngressKeyMethod = getReportLostIngressKeyMethod =
              io.grpc.MethodDescriptor.<mellania.Ingest.ReportLostIngressKeyRequest, com.google.protobuf.Empty>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "ReportLostIngressKey"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  mellania.Ingest.ReportLostIngressKeyRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .build();
        }
      }
    }
    return getReportLostIngressKeyMethod;
  }

  /**
   * Cache for the GetMissedBlockRanges descriptor, filled on first use.
   */
  public static volatile io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      mellania.Ingest.GetMissedBlockRangesResponse> getGetMissedBlockRangesMethod;

  /**
   * Takes Empty but answers with GetMissedBlockRangesResponse. This is one of two calls, with
   * GetIngressKeyRecords, whose reply is a response type from mellania.Ingest rather than
   * IngestSummary or Empty.
   */
  public static io.grpc.MethodDescriptor<com.google.protobuf.Empty,
      mellania.Ingest.GetMissedBlockRangesResponse> getGetMissedBlockRangesMethod() {
    io.grpc.MethodDescriptor<com.google.protobuf.Empty, mellania.Ingest.GetMissedBlockRangesResponse> getGetMissedBlockRangesMethod;
    if ((getGetMissedBlockRangesMethod = AccountIngestAPIGrpc.getGetMissedBlockRangesMethod) == null) {
      synchronized (AccountIngestAPIGrpc.class) {
        if ((getGetMissedBlockRangesMethod = AccountIngestAPIGrpc.getGetMissedBlockRangesMethod) == null) {
          AccountIngestAPIGrpc.getGetMissedBlockRangesMethod = getGetMissedBlockRangesMethod =
              io.grpc.MethodDescriptor.<com.google.protobuf.Empty, mellania.Ingest.GetMissedBlockRangesResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetMissedBlockRanges"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  com.google.protobuf.Empty.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  mellania.Ingest.GetMissedBlockRangesResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetMissedBlockRangesMethod;
  }

  /**
   * Cache for the SyncKeysFromRemote descriptor, filled on first use.
   */
  public static volatile io.grpc.MethodDescriptor<mellania.Ingest.SyncKeysFromRemoteRequest,
      ingest_common.IngestCommon.IngestSummary> getSyncKeysFromRemoteMethod;

  /**
   * Like SetPubkeyExpiryWindow, the request type comes from mellania.Ingest and the reply is
   * IngestSummary. The lazy build follows the same locked re-check.
   */
  public static io.grpc.MethodDescriptor<mellania.Ingest.SyncKeysFromRemoteRequest,
      ingest_common.IngestCommon.IngestSummary> getSyncKeysFromRemoteMethod() {
    io.grpc.MethodDescriptor<mellania.Ingest.SyncKeysFromRemoteRequest, ingest_common.IngestCommon.IngestSummary> getSyncKeysFromRemoteMethod;
    if ((getSyncKeysFromRemoteMethod = AccountIngestAPIGrpc.getSyncKeysFromRemoteMethod) == null) {
      synchronized (AccountIngestAPIGrpc.class) {
        if ((getSyncKeysFromRemoteMethod = AccountIngestAPIGrpc.getSyncKeysFromRemoteMethod) == null) {
          AccountIngestAPIGrpc.getSyncKeysFromRemoteMethod = getSyncKeysFromRemoteMethod =
              io.grpc.MethodDescriptor.<mellania.Ingest.SyncKeysFromRemoteRequest, ingest_common.IngestCommon.IngestSummary>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "SyncKeysFromRemote"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  mellania.Ingest.SyncKeysFromRemoteRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  ingest_common.IngestCommon.IngestSummary.getDefaultInstance()))
              .build();
        }
      }
    }
    return getSyncKeysFromRemoteMethod;
  }

  /**
   * Cache for the GetIngressKeyRecords descriptor, filled on first use.
   */
  public static volatile io.grpc.MethodDescriptor<mellania.Ingest.GetIngressKeyRecordsRequest,
      mellania.Ingest.GetIngressKeyRecordsResponse> getGetIngressKeyRecordsMethod;

  /**
   * GetIngressKeyRecords is the one method whose request and response types both come from
   * mellania.Ingest.
   */
  public static io.grpc.MethodDescriptor<mellania.Ingest.GetIngressKeyRecordsRequest,
      mellania.Ingest.GetIngressKeyRecordsResponse> getGetIngressKeyRecordsMethod() {
    io.grpc.MethodDescriptor<mellania.Ingest.GetIngressKeyRecordsRequest, mellania.Ingest.GetIngressKeyRecordsResponse> getGetIngressKeyRecordsMethod;
    if ((getGetIngressKeyRecordsMethod = AccountIngestAPIGrpc.getGetIngressKeyRecordsMethod) == null) {
      synchronized (AccountIngestAPIGrpc.class) {
        if ((getGetIngressKeyRecordsMethod = AccountIngestAPIGrpc.getGetIngressKeyRecordsMethod) == null) {
          // The response marshaller serializes GetIngressKeyRecordsResponse on the server side and
          // parses it back on the client side, so both sides need that class with the same message
          // layout.
          AccountIngestAPIGrpc.getGetIngressKeyRecordsMethod = getGetIngressKeyRecordsMethod =
              io.grpc.MethodDescriptor.<mellania.Ingest.GetIngressKeyRecordsRequest, mellania.Ingest.GetIngressKeyRecordsResponse>newBuilder()
              .setType(io.grpc.MethodDescriptor.MethodType.UNARY)
              .setFullMethodName(io.grpc.MethodDescriptor.generateFullMethodName(SERVICE_NAME, "GetIngressKeyRecords"))
              .setSampledToLocalTracing(true)
              .setRequestMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  mellania.Ingest.GetIngressKeyRecordsRequest.getDefaultInstance()))
              .setResponseMarshaller(io.grpc.protobuf.lite.ProtoLiteUtils.marshaller(
                  mellania.Ingest.GetIngressKeyRecordsResponse.getDefaultInstance()))
              .build();
        }
      }
    }
    return getGetIngressKeyRecordsMethod;
  }

  /**
   * Server-side base; every call answers UNIMPLEMENTED unless overridden.
   */
  public static abstract class AccountIngestAPIImplBase implements io.grpc.BindableService {

    /**
     * With no override, asyncUnimplementedUnaryCall ends the call by passing an UNIMPLEMENTED
     * status naming this method to responseObserver.onError, and the request is never read. An
     * override must finish the observer itself, either with onNext then onCompleted or with
     * onError.
     */
    public void getStatus(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary> responseObserver) {
      // Calling the getter here also builds the GetStatus descriptor if nothing has built it yet.
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetStatusMethod(), responseObserver);
    }

    public void newKeys(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getNewKeysMethod(), responseObserver);
    }

    /**
     * The default ignores the request; an override gets it already parsed by the
     * SetPubkeyExpiryWindowRequest marshaller.
     */
    public void setPubkeyExpiryWindow(mellania.Ingest.SetPubkeyExpiryWindowRequest request,
        io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSetPubkeyExpiryWindowMethod(), responseObserver);
    }

    /**
     * The request arrives as ingest_common's SetPeersRequest, the type that the SetPeers
     * descriptor's marshaller produces.
     */
    public void setPeers(ingest_common.IngestCommon.SetPeersRequest request,
        io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSetPeersMethod(), responseObserver);
    }

    /**
     * Activate, retire and unretire share one signature, so an override placed under the wrong
     * name compiles but answers the wrong call.
     */
    public void activate(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getActivateMethod(), responseObserver);
    }

    public void retire(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getRetireMethod(), responseObserver);
    }

    public void unretire(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getUnretireMethod(), responseObserver);
    }

    /**
     * An override must still send one Empty reply, such as Empty.getDefaultInstance(), before
     * onCompleted, because a unary call ended without any response finishes with an error status.
     */
    public void reportLostIngressKey(mellania.Ingest.ReportLostIngressKeyRequest request,
        io.grpc.stub.StreamObserver<com.google.protobuf.Empty> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getReportLostIngressKeyMethod(), responseObserver);
    }

    /**
     * The default answers UNIMPLEMENTED; an override replies with a GetMissedBlockRangesResponse
     * even though the request is Empty.
     */
    public void getMissedBlockRanges(com.google.protobuf.Empty request,
        io.grpc.stub.StreamObserver<mellania.Ingest.GetMissedBlockRangesResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetMissedBlockRangesMethod(), responseObserver);
    }

    /**
     * The request is parsed by the SyncKeysFromRemoteRequest marshaller before this runs.
     */
    public void syncKeysFromRemote(mellania.Ingest.SyncKeysFromRemoteRequest request,
        io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getSyncKeysFromRemoteMethod(), responseObserver);
    }

    /**
     * The default reports UNIMPLEMENTED under the GetIngressKeyRecords path; an override sends one
     * GetIngressKeyRecordsResponse.
     */
    public void getIngressKeyRecords(mellania.Ingest.GetIngressKeyRecordsRequest request,
        io.grpc.stub.StreamObserver<mellania.Ingest.GetIngressKeyRecordsResponse> responseObserver) {
      io.grpc.stub.ServerCalls.asyncUnimplementedUnaryCall(getGetIngressKeyRecordsMethod(), responseObserver);
    }
  }

  /**
   * Asynchronous client stub; it keeps no state of its own, only the channel and call options held
   * by the AbstractAsyncStub base.
   */
  public static final class AccountIngestAPIStub extends io.grpc.stub.AbstractAsyncStub<AccountIngestAPIStub> {
    /**
     * Package-private, so only code in mellania, such as the stub factories, can construct
     * one directly.
     */
    AccountIngestAPIStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      // The base class stores both arguments; the stub adds nothing to them.
      super(channel, callOptions);
    }

    /**
     * The stub base calls this whenever an option changes, for example through withDeadlineAfter.
     * A new instance is returned, so the original stub keeps its old options and can go on being
     * shared.
     */
    @java.lang.Override
    public AccountIngestAPIStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AccountIngestAPIStub(channel, callOptions);
    }
  }

  /**
   * Blocking client stub built on AbstractBlockingStub; like the async stub, it holds only a
   * channel and call options.
   */
  public static final class AccountIngestAPIBlockingStub extends io.grpc.stub.AbstractBlockingStub<AccountIngestAPIBlockingStub> {
    /**
     * Package-private, so AccountIngestAPIBlockingStubFactory in this package can call it, and
     * code outside mellania cannot.
     */
    AccountIngestAPIBlockingStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Returns a fresh blocking stub carrying the new channel and options; the receiver is left
     * unchanged.
     */
    @java.lang.Override
    public AccountIngestAPIBlockingStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AccountIngestAPIBlockingStub(channel, callOptions);
    }
  }

  /**
   * Future-based client stub built on AbstractFutureStub, with the same two-argument state as the
   * other stubs.
   */
  public static final class AccountIngestAPIFutureStub extends io.grpc.stub.AbstractFutureStub<AccountIngestAPIFutureStub> {
    /**
     * Package-private; AccountIngestAPIFutureStubFactory in this package constructs it through
     * this constructor.
     */
    AccountIngestAPIFutureStub(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      super(channel, callOptions);
    }

    /**
     * Copies the stub with new options, as build does in the other two stubs.
     */
    @java.lang.Override
    public AccountIngestAPIFutureStub build(
        io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
      return new AccountIngestAPIFutureStub(channel, callOptions);
    }
  }

  /**
   * These ids select the case in MethodHandlers.invoke. They run from 0 to 10 in the same order as
   * the descriptor getters, and each must stay unique and match the case that calls the method of
   * the same name.
   */
  private static final int METHODID_GET_STATUS = 0;
  private static final int METHODID_NEW_KEYS = 1;
  private static final int METHODID_SET_PUBKEY_EXPIRY_WINDOW = 2;
  private static final int METHODID_SET_PEERS = 3;
  private static final int METHODID_ACTIVATE = 4;
  private static final int METHODID_RETIRE = 5;
  private static final int METHODID_UNRETIRE = 6;
  private static final int METHODID_REPORT_LOST_INGRESS_KEY = 7;
  private static final int METHODID_GET_MISSED_BLOCK_RANGES = 8;
  private static final int METHODID_SYNC_KEYS_FROM_REMOTE = 9;
  /**
   * Highest id. An id above 10 has no case, so invoke would throw AssertionError for it.
   */
  private static final int METHODID_GET_INGRESS_KEY_RECORDS = 10;

  /**
   * Adapter for the gRPC server call helpers. It implements all four call-shape interfaces, so one
   * class can stand in for any method kind, and methodId chooses the target. It has no
   * constructor, so both public fields are set by direct assignment, and invoke assumes this has
   * happened first.
   */
  public static final class MethodHandlers<Req, Resp> implements
      io.grpc.stub.ServerCalls.UnaryMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ServerStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.ClientStreamingMethod<Req, Resp>,
      io.grpc.stub.ServerCalls.BidiStreamingMethod<Req, Resp> {
    /**
     * Chooses the switch case in both invoke methods; for the unary one, any value outside 0 to 10
     * reaches default and throws AssertionError.
     */
    public int methodId;
    /**
     * Target of every dispatch; if it is left null, each known methodId throws
     * NullPointerException in the unary invoke.
     */
    public AccountIngestAPIImplBase serviceImpl;

    /**
     * Unary entry point. The casts are unchecked, so only the pairing of methodId with the
     * matching descriptor keeps them correct. For example, methodId 3 casts the request to
     * SetPeersRequest and calls setPeers; if id 3 received GetStatus's Empty requests, that cast
     * would throw ClassCastException.
     */
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public void invoke(Req request, io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // No fallthrough: each case calls exactly one ImplBase method and then breaks.
      switch (methodId) {
        // Id 0: the request is cast to Empty, because GetStatus's descriptor parses requests with
        // Empty's marshaller.
        case METHODID_GET_STATUS:
          serviceImpl.getStatus((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary>) responseObserver);
          break;
        case METHODID_NEW_KEYS:
          serviceImpl.newKeys((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary>) responseObserver);
          break;
        case METHODID_SET_PUBKEY_EXPIRY_WINDOW:
          serviceImpl.setPubkeyExpiryWindow((mellania.Ingest.SetPubkeyExpiryWindowRequest) request,
              (io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary>) responseObserver);
          break;
        // Id 3: the request is cast to the ingest_common type, not a mellania.Ingest one, to match
        // the SetPeers descriptor.
        case METHODID_SET_PEERS:
          serviceImpl.setPeers((ingest_common.IngestCommon.SetPeersRequest) request,
              (io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary>) responseObserver);
          break;
        case METHODID_ACTIVATE:
          serviceImpl.activate((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary>) responseObserver);
          break;
        case METHODID_RETIRE:
          serviceImpl.retire((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary>) responseObserver);
          break;
        case METHODID_UNRETIRE:
          serviceImpl.unretire((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary>) responseObserver);
          break;
        // Id 7: the observer is cast to a StreamObserver of Empty, matching the one call that
        // replies with no data.
        case METHODID_REPORT_LOST_INGRESS_KEY:
          serviceImpl.reportLostIngressKey((mellania.Ingest.ReportLostIngressKeyRequest) request,
              (io.grpc.stub.StreamObserver<com.google.protobuf.Empty>) responseObserver);
          break;
        case METHODID_GET_MISSED_BLOCK_RANGES:
          serviceImpl.getMissedBlockRanges((com.google.protobuf.Empty) request,
              (io.grpc.stub.StreamObserver<mellania.Ingest.GetMissedBlockRangesResponse>) responseObserver);
          break;
        case METHODID_SYNC_KEYS_FROM_REMOTE:
          serviceImpl.syncKeysFromRemote((mellania.Ingest.SyncKeysFromRemoteRequest) request,
              (io.grpc.stub.StreamObserver<ingest_common.IngestCommon.IngestSummary>) responseObserver);
          break;
        // Id 10, the last case: both the request and the observer types come from mellania.Ingest.
        case METHODID_GET_INGRESS_KEY_RECORDS:
          serviceImpl.getIngressKeyRecords((mellania.Ingest.GetIngressKeyRecordsRequest) request,
              (io.grpc.stub.StreamObserver<mellania.Ingest.GetIngressKeyRecordsResponse>) responseObserver);
          break;
        // Reached only for an id outside 0 to 10. AssertionError is an Error, so handlers that
        // catch only Exception do not stop it.
        default:
          throw new AssertionError();
      }
    }

    // No streaming methods exist on this service.
    @java.lang.Override
    @java.lang.SuppressWarnings("unchecked")
    public io.grpc.stub.StreamObserver<Req> invoke(
        io.grpc.stub.StreamObserver<Resp> responseObserver) {
      // The switch has only a default branch, so every methodId, valid or not, throws
      // AssertionError on this path.
      switch (methodId) {
        default:
          throw new AssertionError();
      }
    }
  }
}
