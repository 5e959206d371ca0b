/*
 * Screen-side callbacks the purchase observer uses to refresh, report errors and reach app context
 * and preferences.
 */
package com.fenlarex.android.androidpaper.inapppurchasing;

import android.content.Context;
import android.content.SharedPreferences;

public interface IObserverBaseActivity {
  void update();
  void displayError();
  void displayLocalisedError(String key);

  Context getApplicationContext();

  SharedPreferences getSharedPreferences(String name, int mode);
}
