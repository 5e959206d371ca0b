/* Stand-in for Amazon's In-App Purchasing SDK, which no registry here serves (see PurchasingManager). */
package com.amazon.inapp.purchasing;

import java.util.Date;

public class SubscriptionPeriod {
  private final Date startDate;
  private final Date endDate;

  /** endDate is null while the subscription runs. */
  public SubscriptionPeriod(Date startDate, Date endDate) {
    this.startDate = startDate;
    this.endDate = endDate;
  }

  public Date getStartDate() {
    return startDate;
  }

  public Date getEndDate() {
    return endDate;
  }
}
