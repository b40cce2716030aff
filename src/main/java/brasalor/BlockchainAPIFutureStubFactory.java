/*
 * Builds BlockchainAPIGrpc future stubs from a channel and call options, reaching the stub's
 * package-private constructor from within brasalor.
 */
package brasalor;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

class BlockchainAPIFutureStubFactory implements AbstractStub.StubFactory<BlockchainAPIGrpc.BlockchainAPIFutureStub> {
    @Override
    public BlockchainAPIGrpc.BlockchainAPIFutureStub newStub(Channel channel, CallOptions callOptions) {
        return new BlockchainAPIGrpc.BlockchainAPIFutureStub(channel, callOptions);
    }
}
