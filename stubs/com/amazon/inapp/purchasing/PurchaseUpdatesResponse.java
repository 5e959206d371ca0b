/* Stand-in for Amazon's In-App Purchasing SDK, which no registry here serves (see PurchasingManager). */
package com.amazon.inapp.purchasing;

import java.util.List;

public class PurchaseUpdatesResponse {
  public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

  private final String userId;
  private final PurchaseUpdatesRequestStatus status;
  private final List<Receipt> receipts;
  private final boolean more;
  private final Offset offset;

  /** offset is where the next page starts; more says whether there is one. */
  public PurchaseUpdatesResponse(String userId, PurchaseUpdatesRequestStatus status,
      List<Receipt> receipts, boolean more, Offset offset) {
    this.userId = userId;
    this.status = status;
    this.receipts = receipts;
    this.more = more;
    this.offset = offset;
  }

  public String getUserId() {
    return userId;
  }

  public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
    return status;
  }

  public List<Receipt> getReceipts() {
    return receipts;
  }

  public boolean isMore() {
    return more;
  }

  public Offset getOffset() {
    return offset;
  }
}
