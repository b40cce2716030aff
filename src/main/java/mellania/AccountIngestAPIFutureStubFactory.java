/*
 * Hands the gRPC stub machinery a new AccountIngestAPIFutureStub over the given channel and call
 * options on each newStub call.
 */
package mellania;

/**
 * Creates future stubs for the account ingest service.
 */
final class AccountIngestAPIFutureStubFactory implements io.grpc.stub.AbstractStub.StubFactory<AccountIngestAPIGrpc.AccountIngestAPIFutureStub> {
  @java.lang.Override
  public AccountIngestAPIGrpc.AccountIngestAPIFutureStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
    return new AccountIngestAPIGrpc.AccountIngestAPIFutureStub(channel, callOptions);
  }
}
