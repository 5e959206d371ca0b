/* Stand-in for Amazon's In-App Purchasing SDK, which no registry here serves (see PurchasingManager). */
package com.amazon.inapp.purchasing;

import java.util.Map;

public class ItemDataResponse {
  public enum ItemDataRequestStatus { SUCCESSFUL, FAILED }

  private final String requestId;
  private final ItemDataRequestStatus status;
  private final Map<String, Item> itemData;

  /** itemData maps each SKU to its item; it is never null. */
  public ItemDataResponse(String requestId, ItemDataRequestStatus status,
      Map<String, Item> itemData) {
    this.requestId = requestId;
    this.status = status;
    this.itemData = itemData;
  }

  public String getRequestId() {
    return requestId;
  }

  public ItemDataRequestStatus getItemDataRequestStatus() {
    return status;
  }

  public Map<String, Item> getItemData() {
    return itemData;
  }
}
