package mellania;

/**
 * Creates async stubs for the account ingest service.
 */
final class AccountIngestAPIStubFactory implements io.grpc.stub.AbstractStub.StubFactory<AccountIngestAPIGrpc.AccountIngestAPIStub> {
  /**
   * Lets AbstractStub.newStub build async stubs through the package-private constructor.
   */
  @java.lang.Override
  public AccountIngestAPIGrpc.AccountIngestAPIStub newStub(io.grpc.Channel channel, io.grpc.CallOptions callOptions) {
    return new AccountIngestAPIGrpc.AccountIngestAPIStub(channel, callOptions);
  }
}
