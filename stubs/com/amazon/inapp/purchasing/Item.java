/* Stand-in for Amazon's In-App Purchasing SDK, which no registry here serves (see PurchasingManager). */
package com.amazon.inapp.purchasing;

public class Item {
  public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

  private final String sku;
  private final String price;
  private final String description;

  public Item(String sku, String price, String description) {
    this.sku = sku;
    this.price = price;
    this.description = description;
  }

  public String getSku() {
    return sku;
  }

  public String getPrice() {
    return price;
  }

  public String getDescription() {
    return description;
  }
}
