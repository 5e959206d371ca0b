/* Stand-in for Amazon's In-App Purchasing SDK, which no registry here serves (see PurchasingManager). */
package com.amazon.inapp.purchasing;

import android.content.Context;

/** Receives PurchasingManager's answers; each callback does nothing until overridden. */
public abstract class BasePurchasingObserver {
  public BasePurchasingObserver(Context context) {
  }

  public void onSdkAvailable(boolean isSandboxMode) {
  }

  public void onGetUserIdResponse(GetUserIdResponse response) {
  }

  public void onItemDataResponse(ItemDataResponse response) {
  }

  public void onPurchaseResponse(PurchaseResponse response) {
  }

  public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
  }
}
