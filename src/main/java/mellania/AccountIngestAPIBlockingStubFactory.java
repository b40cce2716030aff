/*
 * Hands the gRPC stub machinery a new AccountIngestAPIBlockingStub over the given channel and call
 * options each time newStub is called.
 */
package mellania;

/**
 * Creates blocking stubs for the account ingest service.
 */
final class AccountIngestAPIBlockingStubFactory implements io.grpc.stub.AbstractStub.StubFactory<AccountIngestAPIGrpc.AccountIngestAPIBlockingStub> {
  @java.lang.Override
  public AccountIngestAPIGrpc.AccountIngestAPIBlockingStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
    return new AccountIngestAPIGrpc.AccountIngestAPIBlockingStub(channel, callOptions);
  }
}
