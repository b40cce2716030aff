/*
 * Builds ConsensusPeerAPIGrpc blocking stubs for gRPC's stub factory hook; it has to share the
 * package because the stub's constructor is package-private.
 */
package branenex;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.stub.AbstractStub;

class ConsensusPeerAPIBlockingStubFactory implements AbstractStub.StubFactory<ConsensusPeerAPIGrpc.ConsensusPeerAPIBlockingStub> {
    @Override
    public ConsensusPeerAPIGrpc.ConsensusPeerAPIBlockingStub newStub(Channel channel, CallOptions callOptions) {
        return new ConsensusPeerAPIGrpc.ConsensusPeerAPIBlockingStub(channel, callOptions);
    }
}
