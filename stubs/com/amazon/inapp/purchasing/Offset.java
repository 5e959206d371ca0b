/* Stand-in for Amazon's In-App Purchasing SDK, which no registry here serves (see PurchasingManager). */
package com.amazon.inapp.purchasing;

/** A place in a user's receipts: the number of receipts before it. */
public class Offset {
  public static final Offset BEGINNING = new Offset("0");

  private final String value;

  private Offset(String value) {
    this.value = value;
  }

  public static Offset fromString(String value) {
    return new Offset(value);
  }

  @Override
  public String toString() {
    return value;
  }
}
