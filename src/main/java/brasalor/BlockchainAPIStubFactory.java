/*
 * Builds BlockchainAPIGrpc async stubs from a channel and call options through the stub's
 * package-private constructor in brasalor.
 */
package brasalor;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

class BlockchainAPIStubFactory implements AbstractStub.StubFactory<BlockchainAPIGrpc.BlockchainAPIStub> {
    @Override
    public BlockchainAPIGrpc.BlockchainAPIStub newStub(Channel channel, CallOptions callOptions) {
        return new BlockchainAPIGrpc.BlockchainAPIStub(channel, callOptions);
    }
}
