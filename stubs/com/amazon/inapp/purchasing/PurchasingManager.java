/*
 * Stand-in for Amazon's In-App Purchasing SDK, which no registry here serves. Billing is not
 * rebuilt: this keeps the registered observer and answers each request later on the main thread.
 * The store sells the subscriptions in stubs/catalogue.txt and keeps each Amazon user's receipts
 * in memory. A purchase answers FAILED (unpaid) until a test's own call to setTakesPayment says
 * that the store takes payment; no start, setting or app code calls it.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import appserver.AppServer;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {
  private static final int PAGE_SIZE = 2;
  private static final Map<String, List<Receipt>> receipts = new HashMap<>();
  private static BasePurchasingObserver observer;
  private static String userId = "amzn1.account.reader";
  private static boolean takesPayment = false;
  private static int lastRequestId = 0;

  private PurchasingManager() {
  }

  public static void registerObserver(BasePurchasingObserver registered) {
    observer = registered;
  }

  /** For tests: the signed-in Amazon user. */
  public static synchronized void setUserId(String signedIn) {
    userId = signedIn;
  }

  /** For tests only: whether purchases are paid. */
  public static synchronized void setTakesPayment(boolean paid) {
    takesPayment = paid;
  }

  public static synchronized String initiateGetUserIdRequest() {
    final GetUserIdResponse response =
        new GetUserIdResponse(GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, userId);
    answer(() -> observer.onGetUserIdResponse(response));
    return nextRequestId();
  }

  /** Answers the items of the catalogue among the SKUs; others are left out. */
  public static synchronized String initiateItemDataRequest(Set<String> skus) {
    String requestId = nextRequestId();
    Map<String, Item> items = new LinkedHashMap<>();
    for (String[] line : AppServer.table("/catalogue.txt")) {
      if (skus.contains(line[0])) {
        items.put(line[0], new Item(line[0], line[2], line[3]));
      }
    }
    ItemDataResponse response = new ItemDataResponse(requestId,
        ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL, items);
    answer(() -> observer.onItemDataResponse(response));
    return requestId;
  }

  public static synchronized String initiatePurchaseRequest(String sku) {
    PurchaseResponse.PurchaseRequestStatus status;
    Receipt receipt = null;
    if (!takesPayment) {
      status = PurchaseResponse.PurchaseRequestStatus.FAILED;
    } else if (AppServer.table("/catalogue.txt").stream().noneMatch(l -> l[0].equals(sku))) {
      status = PurchaseResponse.PurchaseRequestStatus.INVALID_SKU;
    } else if (receiptsOf(userId).stream().anyMatch(r -> r.sku.equals(sku))) {
      status = PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED;
    } else {
      status = PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL;
      receipt = new Receipt(sku, Item.ItemType.SUBSCRIPTION, UUID.randomUUID().toString(),
          new SubscriptionPeriod(new Date(), null));
      receiptsOf(userId).add(receipt);
    }
    PurchaseResponse response = new PurchaseResponse(userId, status, receipt);
    answer(() -> observer.onPurchaseResponse(response));
    return nextRequestId();
  }

  /** Answers the user's receipts after the offset, a page at a time. */
  public static synchronized String initiatePurchaseUpdatesRequest(Offset offset) {
    List<Receipt> all = receiptsOf(userId);
    int from = Math.min(Integer.parseInt(offset.toString()), all.size());
    int to = Math.min(from + PAGE_SIZE, all.size());
    PurchaseUpdatesResponse response = new PurchaseUpdatesResponse(userId,
        PurchaseUpdatesResponse.PurchaseUpdatesRequestStatus.SUCCESSFUL,
        new ArrayList<>(all.subList(from, to)), to < all.size(),
        Offset.fromString(String.valueOf(to)));
    answer(() -> observer.onPurchaseUpdatesResponse(response));
    return nextRequestId();
  }

  /**
   * For the server stand-in, as Amazon's receipt check: whether the store issued that token to
   * that user for a subscription that still runs.
   */
  public static synchronized boolean isRunning(String user, String purchaseToken) {
    return receiptsOf(user).stream().anyMatch(r -> r.getPurchaseToken().equals(purchaseToken)
        && r.getSubscriptionPeriod().getEndDate() == null);
  }

  private static List<Receipt> receiptsOf(String user) {
    return receipts.computeIfAbsent(user, u -> new ArrayList<>());
  }

  private static String nextRequestId() {
    return String.valueOf(++lastRequestId);
  }

  private static void answer(Runnable callback) {
    new Handler(Looper.getMainLooper()).post(callback);
  }
}
