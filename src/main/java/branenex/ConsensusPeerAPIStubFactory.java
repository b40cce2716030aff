/*
 * Builds ConsensusPeerAPIGrpc async stubs from a channel and call options; it sits in branenex so
 * it can reach the package-private constructor.
 */
package branenex;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

class ConsensusPeerAPIStubFactory implements AbstractStub.StubFactory<ConsensusPeerAPIGrpc.ConsensusPeerAPIStub> {
    @Override
    public ConsensusPeerAPIGrpc.ConsensusPeerAPIStub newStub(Channel channel, CallOptions callOptions) {
        return new ConsensusPeerAPIGrpc.ConsensusPeerAPIStub(channel, callOptions);
    }
}
