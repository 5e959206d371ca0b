/* Stand-in for Amazon's In-App Purchasing SDK, which no registry here serves (see PurchasingManager). */
package com.amazon.inapp.purchasing;

/**
 * Unlike Amazon's Receipt, this stub has no public getSku; the SKU is a package-private field that
 * PurchasingManager reads directly.
 */
public class Receipt {
  final String sku;
  private final Item.ItemType itemType;
  private final String purchaseToken;
  private final SubscriptionPeriod subscriptionPeriod;

  public Receipt(String sku, Item.ItemType itemType, String purchaseToken,
      SubscriptionPeriod subscriptionPeriod) {
    this.sku = sku;
    this.itemType = itemType;
    this.purchaseToken = purchaseToken;
    this.subscriptionPeriod = subscriptionPeriod;
  }

  public Item.ItemType getItemType() {
    return itemType;
  }

  public String getPurchaseToken() {
    return purchaseToken;
  }

  public SubscriptionPeriod getSubscriptionPeriod() {
    return subscriptionPeriod;
  }
}
