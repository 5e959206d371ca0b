package com.fenlarex.android.androidpaper.inapppurchasing;

/**
 * Thrown when the server returns an empty username for a receipt token, as it does for an expired
 * receipt.
 */
public class ReceiptVerificationException extends Exception {
  private static final long serialVersionUID = 1L;

  public ReceiptVerificationException(String detailMessage) {
      super(detailMessage);
  }

  public ReceiptVerificationException(String detailMessage, Throwable throwable) {
      super(detailMessage, throwable);
  }
}
