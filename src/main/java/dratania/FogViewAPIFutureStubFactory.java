/*
 * Builds FogViewAPIFutureStub instances from a channel and call options, so gRPC stub helpers can
 * create or copy future stubs.
 */
package dratania;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

class FogViewAPIFutureStubFactory implements AbstractStub.StubFactory<FogViewAPIGrpc.FogViewAPIFutureStub> {
  @Override
  public FogViewAPIGrpc.FogViewAPIFutureStub newStub(Channel channel, CallOptions callOptions) {
    return new FogViewAPIGrpc.FogViewAPIFutureStub(channel, callOptions);
  }
}
