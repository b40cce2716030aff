/*
 * Holds the capability flags this client reports to the chat server as an immutable value. The
 * outer class cannot be instantiated and serves only as a namespace for Capabilities. Its fields
 * are set once in the constructor and read through getters.
 */
package org.whispersystems.signalservice.api.account;

/**
 * Account attributes of the chat API. Only the capabilities are used here: what this client
 * supports, as sent with the account.
 */
public final class AccountAttributes {

  private AccountAttributes() {}

  /**
   * It is a static nested class, so it can be built without an outer instance, which the private
   * constructor rules out.
   */
  public static final class Capabilities {
    private final boolean uuid;
    private final boolean gv2;
    private final boolean storage;
    private final boolean gv1Migration;
    private final boolean senderKey;
    private final boolean announcementGroup;
    private final boolean changeNumber;
    private final boolean stories;
    private final boolean giftBadges;
    private final boolean vds;
    private final int     serverMessagesVersion;

    /**
     * The arguments are positional and mostly boolean, so two swapped flags still compile; callers
     * must follow this exact order.
     */
    public Capabilities(boolean uuid,
                        boolean gv2,
                        boolean storage,
                        boolean gv1Migration,
                        boolean senderKey,
                        boolean announcementGroup,
                        boolean changeNumber,
                        boolean stories,
                        boolean giftBadges,
                        boolean vds,
                        int serverMessagesVersion)
    {
      this.uuid                  = uuid;
      this.gv2                   = gv2;
      this.storage               = storage;
      this.gv1Migration          = gv1Migration;
      this.senderKey             = senderKey;
      this.announcementGroup     = announcementGroup;
      this.changeNumber          = changeNumber;
      this.stories               = stories;
      this.giftBadges            = giftBadges;
      this.vds                   = vds;
      this.serverMessagesVersion = serverMessagesVersion;
    }

    public boolean isUuid()              { return uuid; }
    public boolean isGv2()               { return gv2; }
    public boolean isStorage()           { return storage; }
    public boolean isGv1Migration()      { return gv1Migration; }
    public boolean isSenderKey()         { return senderKey; }
    public boolean isAnnouncementGroup() { return announcementGroup; }
    public boolean isChangeNumber()      { return changeNumber; }
    public boolean isStories()           { return stories; }
    public boolean isGiftBadges()        { return giftBadges; }
    public boolean isVds()               { return vds; }
    /**
     * This is the only capability that is not a yes or no, and it is passed last to the
     * constructor.
     */
    public int getServerMessagesVersion() { return serverMessagesVersion; }
  }
}
