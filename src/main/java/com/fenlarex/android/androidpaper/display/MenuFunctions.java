/*
 * Static helpers that add a send-diagnostics item to an options menu and handle item selections
 * for the in-app purchase screen; the id this menu item is given is the one the selection switch
 * matches.
 */
package com.fenlarex.android.androidpaper.display;

import android.content.Context;
import android.support.v4.app.NavUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.fenlarex.android.Utils;
import com.fenlarex.android.androidpaper.InAppPurchaseActivity;

public class MenuFunctions {
     private static final int MENU_ID_SEND_DIAGNOSTICS = Menu.FIRST + 8;
     
     public static Menu onCreateOptionsMenuInAppPurchase(Menu menu, Context context) {
         // The title and icon are looked up by resource name at runtime, and the item shows in the
         // action bar only when there is room.
         int sendMenuId = Utils.getResourceId("string", "menu_send", context);
         int sendIconID = Utils.getResourceId("drawable", "about", context);
         menu.add(0, MENU_ID_SEND_DIAGNOSTICS, 0, sendMenuId)
         .setIcon(sendIconID)
         .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
         
         return menu;
     }
     
     public static void onOptionsItemSelectedInAppPurchase(MenuItem item, InAppPurchaseActivity inAppPurchaseActivity) {
         switch (item.getItemId()) {
             case MENU_ID_SEND_DIAGNOSTICS:
                 inAppPurchaseActivity.sendDiagnostics();
                 break;
             case android.R.id.home:
                 NavUtils.navigateUpFromSameTask(inAppPurchaseActivity);
                 break;
         }
     }

}
