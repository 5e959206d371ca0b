/*
 * Sends a store receipt token to the configured server as a form POST and turns the reply into a
 * username. One shared instance runs the requests, and processPurchase is synchronized so only one
 * runs at a time. An OK reply yields its second line, an EXPIRED reply yields an empty string, and
 * anything else, including a failed connection, ends in an IOException.
 */
package com.fenlarex.android.androidpaper.inapppurchasing;

import android.content.Context;

import com.fenlarex.android.Config;
import com.fenlarex.android.services.contentmanager.Credentials;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class PaymentProcessor {
  private static PaymentProcessor _instance;

  private PaymentProcessor() {
  }

  /**
   * Creates the instance on first use; the method is synchronized so concurrent first calls still
   * get the same object.
   */
  public synchronized static PaymentProcessor getInstance() {

    if (_instance == null) {
      _instance = new PaymentProcessor();
    }
    return _instance;
  }

  public synchronized String processPurchase(Credentials credentials, String sPurchaseToken,
      String sAmazonUser, Context context) throws IOException {
    String sResponse = "";
    try {
      String urlParameters = buildUrlParameters(credentials, sPurchaseToken, sAmazonUser, context);

      URL url = new URL(Config.getServerUrl());
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();

      connection.setDoOutput(true);
      connection.setDoInput(true);
      connection.setInstanceFollowRedirects(false);
      connection.setRequestMethod("POST");
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      connection.setRequestProperty("charset", "utf-8");
      connection.setRequestProperty("Content-Length",
          "" + Integer.toString(urlParameters.getBytes().length));
      connection.setUseCaches(false);

      // Write request
      DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
      wr.writeBytes(urlParameters);
      wr.flush();
      wr.close();

      // Response from server.
      BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
      String line;
      while ((line = rd.readLine()) != null) {
        sResponse += line + "\r\n";
      }

      rd.close();
      connection.disconnect();
    } catch (IOException e) {
      // Don't throw exception because we want this error to be handled
      // eventually
    }
    // A network error leaves sResponse empty, so it fails both checks and ends in the IOException
    // thrown here rather than in the catch block.
    if (!sResponse.startsWith("OK")) {
      if (sResponse.startsWith("EXPIRED")) {
        return "";
      }
      throw new IOException();
    } else {
      // Lines were joined with \r\n above, so index 1 is the line after OK; for example a reply
      // "OK" then "user42" returns "user42".
      String[] asResponse = sResponse.split("\r\n");
      return asResponse[1];
    }
  }

  private String buildUrlParameters(Credentials credentials, String sPurchaseToken,
      String sAmazonUser, Context context) {
    // Without credentials, blank ones are built so the device hash, device class and app
    // identifier still come from the context.
    if (credentials == null) {
      String appName = Config.getAppName(context);
      credentials = new Credentials("", "", false, appName, context);
    }
    // The action value packs user, device hash, device class and token into one dot-separated
    // string, which is why each part is escaped.
    String urlParameters = "&appaction=verifyAmazonReceipt.";
    urlParameters += escapeParameter(sAmazonUser) + ".";
    urlParameters += escapeParameter(credentials.getCurrentDeviceHash()) + ".";
    urlParameters += escapeParameter(credentials.getCurrentDeviceClass()) + ".";
    urlParameters += escapeParameter(sPurchaseToken) + ".";
    urlParameters += "&free=on";
    urlParameters += "&app=" + escapeParameter(credentials.getAppIdentifier());
    urlParameters += "&device=" + escapeParameter(credentials.getCurrentDeviceHash());
    return urlParameters;
  }

  /**
   * Swaps ampersands and dots for markers so a value cannot split the form fields or the
   * dot-separated action; for example a.b&c becomes a##STOP##b##AMPERSAND##c.
   */
  private String escapeParameter(String sParameter) {
    sParameter = sParameter.replaceAll("&", "##AMPERSAND##");
    sParameter = sParameter.replaceAll("\\.", "##STOP##");
    return sParameter;
  }
}
