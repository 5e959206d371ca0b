/* Stand-in for Amazon's In-App Purchasing SDK, which no registry here serves (see PurchasingManager). */
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
  public enum PurchaseRequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED }

  private final String userId;
  private final PurchaseRequestStatus status;
  private final Receipt receipt;

  /** receipt is null unless the status is SUCCESSFUL. */
  public PurchaseResponse(String userId, PurchaseRequestStatus status, Receipt receipt) {
    this.userId = userId;
    this.status = status;
    this.receipt = receipt;
  }

  public String getUserId() {
    return userId;
  }

  public PurchaseRequestStatus getPurchaseRequestStatus() {
    return status;
  }

  public Receipt getReceipt() {
    return receipt;
  }
}
