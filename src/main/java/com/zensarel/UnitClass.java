/*
 * Static helpers and shared constants used across the app's screens: preference and intent keys,
 * status-bar and system-UI styling, opening links, unit and date formatting, and a
 * case-insensitive search. The cart, order history and saved-item list are stored as JSON strings
 * in SharedPreferences. The helpers here parse them back into Order objects or id lists, falling
 * back to empty or fresh values when the stored text is absent or unparsable.
 */
package com.zensarel;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.res.ResourcesCompat;

import com.google.gson.Gson;
import com.zensarel.Models.Cheese;
import com.zensarel.Models.Order;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnitClass {

  public static final boolean isDev = false;
  public static final int DETAILS_SHOWING_NORMAL = 0, DETAILS_SHOWING_AMOUNT = 1;
  // sort types
  public final static int SORT_RELEVANT = 0, SORT_LATEST = 1,
          SORT_PRICE_LOW_FIRST = 2, SORT_PRICE_HIGH_FIRST = 3,
          SORT_ON_SALE = 5, SORT_NAME = 6;
  /**
   * Bounds for an item quantity.
   */
  public static final int AMOUNT_MAX = 100, AMOUNT_MIN = 1;
  // app info
  public static String APP_DATA = "mainAppPref",
          prefUserData = "prefUserData",
          prefOrderData = "prefOrderData",
          prefOrderHistoryList = "prefOldOrderList",
          prefPromo = "prefPromo", prefSavedCheese = "prefSavedCheese";
  public static String phpPassCheck = "PHP_PASS_PLACEHOLDER";
  public final static int OPEN_DETAILS_ACTIVITY = 1;
  public static String intentCheeseId = "intentCheeseId";
  public static String intentSnapPosition = "intentSnapPosition";
  public static String intentExtraCheese = "intentExtraCheese";
  public static String intentMoneyTotal = "intentMoneyTotal";
  public static String intentSearchTagNow = "searchTagNow";
  public static String prefOpenStartUpImg = "prefOpenStartUpImg";
  public final static int BTN_NOTHING = -1, BTN_NO_DATA = 0, BTN_ERROR = 1;

  /**
   * On API 23 and above, sets the light-status-bar flag (dark icons) with the light colour; older
   * versions are left unchanged.
   */
  static void setTheme(Activity activity) {
    if (Build.VERSION.SDK_INT >= 23) {
      activity.getWindow().getDecorView().getRootView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      activity.getWindow().setStatusBarColor(ResourcesCompat.getColor(activity.getResources(), R.color.txtColorLight, null));
    }
  }

  static void setDarkTheme(Activity activity) {
    if (Build.VERSION.SDK_INT >= 23) {
      // Setting the flags to 0 clears the light-status-bar flag, so icons turn light against the
      // dark colour.
      activity.getWindow().getDecorView().getRootView().setSystemUiVisibility(0);
      activity.getWindow().setStatusBarColor(ResourcesCompat.getColor(activity.getResources(), R.color.txtColorDark, null));
    }
  }

  /**
   * Unlike the theme helpers, this has no version check. Sticky immersive mode hides the status
   * and navigation bars, and they come back only briefly after a swipe from the edge.
   */
  public static void hideSystemUI(Activity activity) {
    View root = activity.getWindow().getDecorView();
    activity.getWindow().setStatusBarColor(ResourcesCompat.getColor(activity.getResources(), R.color.txtColorDark, null));
    root.setSystemUiVisibility(
            // Set the content to appear under the system bars so that the
            // content doesn't resize when the system bars hide and show.
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
    );
  }

  /**
   * Opens the URL with whichever app handles ACTION_VIEW. If none resolves, it throws an Exception
   * whose message callers can show directly.
   */
  static void openWebPage(Context context, String url) throws Exception {
    Uri webpage = Uri.parse(url);
    Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
    if (myIntent.resolveActivity(context.getPackageManager()) != null) {
      context.startActivity(myIntent);
    } else {
      throw new Exception("Error: You don't have required app for this action");
    }
  }

  /**
   * Uses the system display density and truncates the result, so 10dp at density 2.75 gives 27
   * pixels.
   */
  static public int dpToPx(float dp) {
    return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
  }

  static void shareAppLink(Activity activity) {
    if (activity != null) {
      Intent sendIntent = new Intent();
      sendIntent.setType("text/plain");
      sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.zensarel");
      sendIntent.setAction(Intent.ACTION_SEND);
      activity.startActivity(sendIntent);
    }
  }

  public static String millisToTime(long timeInMillis) {
    @SuppressLint("SimpleDateFormat")
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm - dd.MM.yyyy", Locale.ITALY);
    return simpleDateFormat.format(timeInMillis);
  }

  public static void hideKeyboard(Activity activity) {
    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    //Find the currently focused view, so we can grab the correct window token from it.
    View view = activity.getCurrentFocus();
    //If no view currently has focus, create a new one, just so we can grab a window token from it
    if (view == null) {
      view = new View(activity);
    }
    if (imm != null) {
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  public static void logMessage(String txt) {
  }

  public static String getWeightString(double pWeight) {
    // Up to three decimals, with trailing zeros dropped: 12.5 gives "12.5g", 3.14159 gives
    // "3.142g", and 100.0 gives "100g".
    DecimalFormat format = new DecimalFormat("0.###");
    return format.format(pWeight) + "g";
  }

  /**
   * An empty search string always matches. Start positions are scanned from the last one that fits
   * down to 0, and regionMatches runs only where the first character matches in either case. For
   * "Brie" and "IE", j is 2 and index 2 holds 'i', so it returns true. When str is shorter than
   * searchStr, j is negative and the result is false.
   */
  public static boolean containsIgnoreCase(String str, String searchStr) {
    if (searchStr.length() == 0) {
      return true;
    }
    final int length = searchStr.length();
    char firstLo = Character.toLowerCase(searchStr.charAt(0));
    char firstUp = Character.toUpperCase(searchStr.charAt(0));
    int j = str.length() - length;
    for (int i = j; i >= 0; i--) {
      final char ch = str.charAt(i);
      if (ch != firstLo && ch != firstUp) {
        continue;
      }
      if (str.regionMatches(true, i, searchStr, 0, length)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Reads the stored cart, merges the item in, and writes the cart back as Gson JSON. No stored
   * cart, or one that fails to parse, is replaced by a new order holding only this item.
   */
  public static void addToCart(SharedPreferences preferences, Cheese pCheese, int pAmount) {
    Order toSaveOrder;
    String orderString = preferences.getString(prefOrderData, null);
    if (orderString == null) {
      toSaveOrder = new Order(pCheese);
    } else {
      try {
        Order order = new Order(new JSONObject(orderString));
        int cheeseIndex = order.indexOfCheeseInCart(pCheese.getId());
        if (cheeseIndex == -1) {
          // A new item is added as the given object, so its quantity is the one the Cheese already
          // carries, not pAmount.
          order.getCartList().add(pCheese);
        } else {
          int amount = order.getCartList().get(cheeseIndex).getAmount();
          /*-------------------ADD TO CART - BUY NOW----------------------*/

          int newAmount = amount + pAmount;
          order.getCartList().get(cheeseIndex).setAmount(newAmount);
        }
        toSaveOrder = order;
      } catch (JSONException e) {
        toSaveOrder = new Order(pCheese);
        e.printStackTrace();
      }
    }
    preferences.edit().putString(prefOrderData, new Gson().toJson(toSaveOrder)).apply();
  }

  /* ----------- CREATE ORDER HISTORY ---------------*/
  public static ArrayList<Order> createOrderHistory(SharedPreferences preferences) {
    try {
      String orderString = preferences.getString(prefOrderHistoryList, null);
      if (orderString == null) {
        return new ArrayList<>();
      } else {
        return createOrderHistory(new JSONArray(orderString));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return new ArrayList<>();
  }

  private static ArrayList<Order> createOrderHistory(JSONArray array) throws JSONException {
    ArrayList<Order> orderList = new ArrayList<>();
    if (array.length() > 0) {
      for (int i = 0; i < array.length(); i++) {
        JSONObject obj = array.getJSONObject(i);
        orderList.add(new Order(obj));
      }
    }
    return orderList;
  }
  /* ----------- [END] ORDER HISTORY ---------------*/

  /* ----------- SAVED CHEESE ---------------*/
  public static List<Integer> getSavedCheese(SharedPreferences preferences) {
    try {
      String savedCheeseString = preferences.getString(prefSavedCheese, null);
      if (savedCheeseString == null) {
        return new ArrayList<>();
      } else {
        return getSavedCheese(new JSONArray(savedCheeseString));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return new ArrayList<>();
  }

  private static List<Integer> getSavedCheese(JSONArray array) throws JSONException {
    ArrayList<Integer> cheeseIdList = new ArrayList<>();
    if (array.length() > 0) {
      for (int i = 0; i < array.length(); i++) {
        int obj = array.getInt(i);
        cheeseIdList.add(obj);
      }
    }
    return cheeseIdList;
  }

  /**
   * Position of the first matching id, or -1 if absent; for [7, 3, 7] and id 7 it returns 0.
   */
  public static int getIndexInSavedArray(int cheeseId, List<Integer> savedArray) {
    int count = 0;
    for (int id : savedArray) {
      if (cheeseId == id) return count;
      count++;
    }
    return -1;
  }
}
