/*
 * Lets gRPC's stub machinery build a FogMerkleProofAPIFutureStub for a channel and call options,
 * using that stub's package-private constructor from the same package.
 */
package elvivik;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

class FogMerkleProofAPIFutureStubFactory implements AbstractStub.StubFactory<FogMerkleProofAPIGrpc.FogMerkleProofAPIFutureStub> {
            @Override
  public FogMerkleProofAPIGrpc.FogMerkleProofAPIFutureStub newStub(Channel channel, CallOptions options) {
    return new FogMerkleProofAPIGrpc.FogMerkleProofAPIFutureStub(channel, options);
  }
}
