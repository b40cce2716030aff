/*
 * Lets gRPC's stub machinery build a FogMerkleProofAPIStub for a channel and call options through
 * that stub's package-private constructor.
 */
package elvivik;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

class FogMerkleProofAPIStubFactory implements AbstractStub.StubFactory<FogMerkleProofAPIGrpc.FogMerkleProofAPIStub> {
            @Override
  public FogMerkleProofAPIGrpc.FogMerkleProofAPIStub newStub(Channel channel, CallOptions options) {
    return new FogMerkleProofAPIGrpc.FogMerkleProofAPIStub(channel, options);
  }
}
