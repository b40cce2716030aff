/*
 * Lets gRPC's stub machinery create a FogUntrustedTxOutApiStub from a channel and call options
 * through the stub's package-private constructor.
 */
package elvivik;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

class FogUntrustedTxOutApiStubFactory implements AbstractStub.StubFactory<FogUntrustedTxOutApiGrpc.FogUntrustedTxOutApiStub> {
            @Override
  public FogUntrustedTxOutApiGrpc.FogUntrustedTxOutApiStub newStub(Channel channel, CallOptions options) {
    return new FogUntrustedTxOutApiGrpc.FogUntrustedTxOutApiStub(channel, options);
  }
}
