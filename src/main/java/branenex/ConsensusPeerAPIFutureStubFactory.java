/*
 * Builds ConsensusPeerAPIGrpc future stubs for gRPC's stub factory hook, passing the channel and
 * call options to the package-private stub constructor.
 */
package branenex;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

class ConsensusPeerAPIFutureStubFactory implements AbstractStub.StubFactory<ConsensusPeerAPIGrpc.ConsensusPeerAPIFutureStub> {
    @Override
    public ConsensusPeerAPIGrpc.ConsensusPeerAPIFutureStub newStub(Channel channel, CallOptions callOptions) {
        return new ConsensusPeerAPIGrpc.ConsensusPeerAPIFutureStub(channel, callOptions);
    }
}
