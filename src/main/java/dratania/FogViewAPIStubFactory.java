/*
 * Supplies FogViewAPIStub instances for a channel and call options, so gRPC stub helpers can
 * construct the async stub.
 */
package dratania;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

class FogViewAPIStubFactory implements AbstractStub.StubFactory<FogViewAPIGrpc.FogViewAPIStub> {
  @Override
  public FogViewAPIGrpc.FogViewAPIStub newStub(Channel channel, CallOptions callOptions) {
    return new FogViewAPIGrpc.FogViewAPIStub(channel, callOptions);
  }
}
