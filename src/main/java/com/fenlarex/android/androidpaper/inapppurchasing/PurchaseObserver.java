/*
 * Handles Amazon in-app purchasing callbacks, keeps the signed-in store user in step with saved
 * settings, and turns a subscription receipt into a server username. Each SDK response is handed
 * to an AsyncTask: the user-id task saves the user and then requests purchase updates, and the
 * purchase and purchase-updates tasks verify a subscription receipt through PaymentProcessor and
 * call update on the screen when it succeeds. Per-user SharedPreferences files, named by the user
 * id, hold the paging offset and the last verified receipt token. The tasks share m_svCurrentUser
 * and m_bReceiptRecentlyVerified.
 */
package com.fenlarex.android.androidpaper.inapppurchasing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.amazon.inapp.purchasing.SubscriptionPeriod;
import com.fenlarex.android.Config;
import com.fenlarex.android.SettingsFile;
import com.fenlarex.android.androidpaper.SplashScreenActivity;
import com.fenlarex.android.services.contentmanager.ContentManager;
import com.fenlarex.android.services.contentmanager.ContentManagerFactory;
import com.fenlarex.android.services.contentmanager.Credentials;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PurchaseObserver extends BasePurchasingObserver {
  private static final String DEFAULT_CURRENT_USER = "default";
  private static final String OFFSET = "offset";
  private static final String RECEIPT_TOKEN = "receiptToken";
  private static final String TAG = "Amazon-IAP";

  /**
   * Item-data listeners keyed by request id, each used for a single response and then removed.
   */
  private final IObserverBaseActivity baseActivity;
  private Map<String, IGetItemDataListener> m_mapGetItemDataRequests =
      new HashMap<String, IGetItemDataListener>();
  /**
   * Once set to true, it stops verifyReceiptToken from calling the server again for as long as
   * this observer exists.
   */
  private volatile boolean m_bReceiptRecentlyVerified = false;
  /**
   * Also names the preferences file for the offset and receipt token, so changing it switches
   * which file is read and written.
   */
  private String m_svCurrentUser = null;

  public PurchaseObserver(IObserverBaseActivity baseActivityI) {
    super(baseActivityI.getApplicationContext());
    baseActivity = baseActivityI;
    m_svCurrentUser = SettingsFile.getInstance(baseActivity.getApplicationContext()).getAmazonUserId();
  }

  @Override
  public void onSdkAvailable(boolean isSandboxMode) {

  }

  private class GetUserIdAsyncTask extends AsyncTask<GetUserIdResponse, Void, Boolean> {

    @Override
    protected Boolean doInBackground(GetUserIdResponse... aRequestParams) {

      GetUserIdResponse oRequestParam = aRequestParams[0];

      if (oRequestParam
          .getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
        String svNewUserId = oRequestParam.getUserId();

        SettingsFile settings = SettingsFile.getInstance(baseActivity.getApplicationContext());
        // An empty saved id just records the new user; a different non-empty id first clears the
        // stored username and credentials so the last user's access is not kept.
        if (m_svCurrentUser.equals("")) {
          settings.setAmazonUserId(svNewUserId);
        } else if (!m_svCurrentUser.equals(svNewUserId)) {
          clearCredentials();
          settings.setAmazonUserId(svNewUserId);
        }
        m_svCurrentUser = svNewUserId;
        return true;
      }
      return false;
    }

    @Override
    protected void onPostExecute(Boolean bSucceeded) {
      super.onPostExecute(bSucceeded);
      if (bSucceeded) {
        // Resumes purchase updates from this user's saved offset, or from the beginning if none is
        // stored.
        SharedPreferences sharedPrefs = baseActivity.getApplicationContext()
            .getSharedPreferences(m_svCurrentUser, Context.MODE_PRIVATE);
        PurchasingManager.initiatePurchaseUpdatesRequest(
            Offset.fromString(sharedPrefs.getString(OFFSET, Offset.BEGINNING.toString())));
      } else
        m_svCurrentUser = DEFAULT_CURRENT_USER;
    }
  }

  private class PurchaseAsyncTask extends AsyncTask<PurchaseResponse, Void, Boolean> {

    @Override
    protected Boolean doInBackground(PurchaseResponse... aRequestParams) {

      Boolean bLaunchApp = false;
      PurchaseResponse oResponse = aRequestParams[0];

      // The user switch happens before the editor is fetched, so the token is written to the new
      // user's file.
      if (!oResponse.getUserId().equals(m_svCurrentUser)) {
        m_svCurrentUser = oResponse.getUserId();
        PurchasingManager.initiatePurchaseUpdatesRequest(getOffset());
      }
      SharedPreferences.Editor prefsEditor = getSharedPreferencesEditor();

      switch (oResponse.getPurchaseRequestStatus()) {
      case SUCCESSFUL:
        final Receipt receipt = oResponse.getReceipt();
        switch (receipt.getItemType()) {
        case ENTITLED:
        case CONSUMABLE:
          Log.w("EE", "Unexpected item type: " + receipt.getItemType());
          break;

        case SUBSCRIPTION:
          try {
            verifyReceiptToken(receipt.getPurchaseToken(), prefsEditor, m_svCurrentUser);
          } catch (ReceiptVerificationException e) {
            baseActivity.displayError();
          } catch (IOException e) {
            baseActivity.displayLocalisedError("error_network");
          }
          break;
        }
        prefsEditor.commit();
        // Only a verified receipt lets the screen refresh; a FAILED status returns false with
        // nothing shown.
        bLaunchApp = m_bReceiptRecentlyVerified;
        break;

      case FAILED:
        break;
      case INVALID_SKU:
        baseActivity.displayError();
        break;
      case ALREADY_ENTITLED:
        SettingsFile settings = SettingsFile.getInstance(baseActivity.getApplicationContext());
        SharedPreferences sharedPrefs = getSharedPreferencesForCurrentUser();
        String svReceiptToken = sharedPrefs.getString(RECEIPT_TOKEN, null);
        // The stored token is only re-sent when no username is saved yet, which rebuilds the login
        // after it has been lost.
        if (settings.getUsername().equals("") && svReceiptToken != null) {
          try {
            verifyReceiptToken(svReceiptToken, prefsEditor, m_svCurrentUser);
          } catch (ReceiptVerificationException e) {
            baseActivity.displayError();
          } catch (IOException e) {
            baseActivity.displayLocalisedError("error_network");
          }
        }
        prefsEditor.commit();
        bLaunchApp = m_bReceiptRecentlyVerified;
        break;

      }

      return bLaunchApp;
    }

    @Override
    protected void onPostExecute(Boolean bLaunchApp) {
      super.onPostExecute(bLaunchApp);
      if (bLaunchApp) {
        baseActivity.update();
      }
    }

  }

  private class PurchaseUpdatesAsyncTask
      extends AsyncTask<PurchaseUpdatesResponse, Void, Boolean> {

    @Override
    protected Boolean doInBackground(PurchaseUpdatesResponse... aRequestParams) {

      Boolean bLaunchApp = false;
      PurchaseUpdatesResponse oResponse = aRequestParams[0];
      SharedPreferences.Editor prefsEditor = getSharedPreferencesEditor();

      // Responses for a user other than the current one are ignored.
      if (!oResponse.getUserId().equals(m_svCurrentUser))
        return false;

      switch (oResponse.getPurchaseUpdatesRequestStatus()) {
      case SUCCESSFUL:
        // Gets Receipts, find the subscription with the latest start date
        Date dLatestStart = null;
        Receipt latestReceipt = null;
        for (final Receipt receipt : oResponse.getReceipts()) {
          switch (receipt.getItemType()) {
          case ENTITLED:
          case CONSUMABLE:
            Log.w("ee", "Unexpected item type: " + receipt.getItemType());
            break;

          case SUBSCRIPTION:
            SubscriptionPeriod subPeriod = receipt.getSubscriptionPeriod();
            Date startDate = subPeriod.getStartDate();
            // Keeps the subscription with the latest start date; receipts starting at t1 and then
            // t2, with t1 before t2, leave the t2 receipt, and on equal start dates the first one
            // seen stays.
            if (dLatestStart == null || startDate.after(dLatestStart)) {
              dLatestStart = startDate;
              latestReceipt = receipt;
            }
            break;
          }
        }

        if (latestReceipt != null) {
          // Only a subscription with no end date, one still running, is verified.
          if (latestReceipt.getSubscriptionPeriod().getEndDate() == null) {
            try {
              verifyReceiptToken(latestReceipt.getPurchaseToken(), prefsEditor, m_svCurrentUser);
            } catch (ReceiptVerificationException e) {
            } catch (IOException e) {
              baseActivity.displayLocalisedError("error_network");
            }
            prefsEditor.commit();
          }
        }
        bLaunchApp = m_bReceiptRecentlyVerified;
        if (oResponse.isMore()) {
          Offset newOffset = oResponse.getOffset();
          SharedPreferences sharedPrefs = getSharedPreferencesForCurrentUser();
          Offset myOffset = Offset.fromString(sharedPrefs.getString(OFFSET,
              Offset.BEGINNING.toString()));
          // The new offset is saved and the next page requested only when it differs from the
          // stored one, so the same page is not fetched again.
          if (!newOffset.toString().equals(myOffset.toString())) {
            prefsEditor.putString(OFFSET, newOffset.toString());
            prefsEditor.commit();
            Log.v(TAG, "Initiating Another Purchase Updates with offset: " + newOffset.toString());
            PurchasingManager.initiatePurchaseUpdatesRequest(newOffset);
          }
        } else if (!m_bReceiptRecentlyVerified && baseActivity instanceof SplashScreenActivity) {
          bLaunchApp = true;
        }
        break;

      default:
        break;

      }

      return bLaunchApp;
    }

    @Override
    protected void onPostExecute(Boolean bLaunchApp) {
      super.onPostExecute(bLaunchApp);
      if (bLaunchApp) {
        baseActivity.update();
      }
    }

  }

  @Override
  public void onGetUserIdResponse(GetUserIdResponse response) {

    new GetUserIdAsyncTask().execute(response);
  }

  @Override
  public void onItemDataResponse(ItemDataResponse response) {
    // A failed request still reaches its listener after the error is shown.
    if (response.getItemDataRequestStatus() == ItemDataResponse.ItemDataRequestStatus.FAILED) {
      baseActivity.displayLocalisedError("error_purchase_check_network");
    }
    IGetItemDataListener listener = m_mapGetItemDataRequests.get(response.getRequestId());
    if (listener != null) {
      listener.onItemDataResponse(response);
    }
    // Removes the entry even when no listener matched.
    m_mapGetItemDataRequests.remove(response.getRequestId());
  }

  @Override
  public void onPurchaseResponse(PurchaseResponse response) {

    new PurchaseAsyncTask().execute(response);
  }

  @Override
  public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

    new PurchaseUpdatesAsyncTask().execute(response);

  }

  private SharedPreferences getSharedPreferencesForCurrentUser() {
    return baseActivity.getSharedPreferences(m_svCurrentUser, Context.MODE_PRIVATE);
  }

  private SharedPreferences.Editor getSharedPreferencesEditor() {
    return getSharedPreferencesForCurrentUser().edit();
  }

  /**
   * Synchronized so the tasks verify one at a time and do not both call the server; the caller
   * must commit the returned editor for the token to be saved.
   */
  private synchronized SharedPreferences.Editor verifyReceiptToken(String sReceiptToken,
      SharedPreferences.Editor prefsEditor, String sAmazonUser)
      throws ReceiptVerificationException, IOException {
    ContentManager cm = ContentManagerFactory.getContentManager();
    Credentials credentials = cm.getCredentials();
    if (!m_bReceiptRecentlyVerified) {
      String svResponse = PaymentProcessor.getInstance().processPurchase(credentials, sReceiptToken,
          sAmazonUser, baseActivity.getApplicationContext());
      // PaymentProcessor returns an empty string for an expired receipt.
      if (svResponse.equals("")) {
        m_bReceiptRecentlyVerified = false;
        throw new ReceiptVerificationException("Unable to verify receipt.");
      } else {
        prefsEditor.putString(RECEIPT_TOKEN, sReceiptToken);
        m_bReceiptRecentlyVerified = true;

        SettingsFile settings = SettingsFile.getInstance(baseActivity.getApplicationContext());
        // The server's reply becomes the new username in both the content manager and the
        // settings, and the purchase is marked as not yet synced.
        cm.setCredentials(
            new Credentials(svResponse, settings.getPassword(), settings.isFreeContent(),
                Config.getAppName(baseActivity.getApplicationContext()), baseActivity.getApplicationContext()));
        settings.setUsername(svResponse);
        settings.setPurchasedAndNotYetSynced(true);
      }
    }

    return prefsEditor;
  }

  private void clearCredentials() {
    ContentManager cm = ContentManagerFactory.getContentManager();
    Credentials credentials = cm.getCredentials();
    if (credentials != null) {
      // Keeps the free-content flag and app identifier and blanks only the username and password.
      cm.setCredentials(new Credentials("", "", credentials.getIncludeFreeContent(),
          credentials.getAppIdentifier(), baseActivity.getApplicationContext()));
    }
    SettingsFile.getInstance(baseActivity.getApplicationContext()).setUsername("");
  }

  private Offset getOffset() {
    SharedPreferences sharedPrefs =
        baseActivity.getSharedPreferences(m_svCurrentUser, Context.MODE_PRIVATE);
    return Offset.fromString(sharedPrefs.getString(OFFSET, Offset.BEGINNING.toString()));
  }

  /**
   * Pairs a listener with the request id the SDK will report back in onItemDataResponse.
   */
  public void registerGetItemDataListener(IGetItemDataListener listener, String requestId) {
    m_mapGetItemDataRequests.put(requestId, listener);
  }

  public interface IGetItemDataListener {
    void onItemDataResponse(ItemDataResponse response);
  }
}
