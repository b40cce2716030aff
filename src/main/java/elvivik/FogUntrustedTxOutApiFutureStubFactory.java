/*
 * Builds FogUntrustedTxOutApiFutureStub instances for gRPC from a channel and call options,
 * reaching the stub's package-private constructor from within the same package.
 */
package elvivik;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

class FogUntrustedTxOutApiFutureStubFactory implements AbstractStub.StubFactory<FogUntrustedTxOutApiGrpc.FogUntrustedTxOutApiFutureStub> {
            @Override
  public FogUntrustedTxOutApiGrpc.FogUntrustedTxOutApiFutureStub newStub(Channel channel, CallOptions options) {
    return new FogUntrustedTxOutApiGrpc.FogUntrustedTxOutApiFutureStub(channel, options);
  }
}
