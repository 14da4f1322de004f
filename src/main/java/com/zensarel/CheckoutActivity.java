/*
 * Shows the stored cart as a checkout summary, collects the buyer's delivery details and sends the
 * order to the server. onCreate loads the pending order from SharedPreferences through
 * enterActivity and closes the screen when there is no parsable, non-empty cart; it then prefills
 * the fields from the last saved user and builds one row per cart item. The place-order button
 * validates the input, saves the user, updates the order and opens the loading dialog before
 * SaveOrder posts the order in the background. A success code of 1 leads to finishOrder, which
 * moves the order into history and restarts on the thank-you screen; any other result turns the
 * dialog into an error message.
 */
package com.zensarel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.zensarel.Adapters.CheckoutRowAdapter;
import com.zensarel.Models.Order;
import com.zensarel.Models.User;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import static com.zensarel.UnitClass.APP_DATA;
import static com.zensarel.UnitClass.createOrderHistory;
import static com.zensarel.UnitClass.hideKeyboard;
import static com.zensarel.UnitClass.intentMoneyTotal;
import static com.zensarel.UnitClass.logMessage;
import static com.zensarel.UnitClass.phpPassCheck;
import static com.zensarel.UnitClass.prefOrderData;
import static com.zensarel.UnitClass.prefOrderHistoryList;
import static com.zensarel.UnitClass.prefUserData;

public class CheckoutActivity extends AppCompatActivity {

    /**
     * The pending order parsed in enterActivity; the click handler updates it, SaveOrder
     * serializes it and finishOrder stores it in history.
     */
    Order orderMain;
    LinearLayout yourOrderLayout;
    TextView yourOrderTotalTxt;
    EditText fullNameET, mailET, phoneET, provinceET, cityET, districtET, addressET, noteET;
    TextView placeOrderBtn;
    /**
     * Holds the last toast so showToast can cancel it before showing the next one.
     */
    private Toast toastMain;
    /**
     * Built in onCreate only after enterActivity succeeds; SaveOrder is its only user.
     */
    OkHttpClient client;
    /**
     * Assigned in enterActivity, so it is null until that method has run.
     */
    SharedPreferences savedData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checkout);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowTitleEnabled(false);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left);
        }

        // enterActivity must run first because it sets savedData and orderMain, which
        // fillOutEditTexts, the total text and the click handler rely on; the return after finish
        // keeps the rest of onCreate from touching a null order.
        if (!enterActivity()) {
            finish();
            return;
        }

        // A stalled connection makes the call throw an IOException, which SaveOrder turns into -1
        // and the error dialog.
        client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        yourOrderLayout = findViewById(R.id.yourOrderLayout);
        yourOrderTotalTxt = findViewById(R.id.yourOrderTotalTxt);
        placeOrderBtn = findViewById(R.id.placeOrderBtn);
        fullNameET = findViewById(R.id.fullNameET);
        mailET = findViewById(R.id.mailET);
        phoneET = findViewById(R.id.phoneET);
        provinceET = findViewById(R.id.provinceET);
        cityET = findViewById(R.id.cityET);
        districtET = findViewById(R.id.districtET);
        addressET = findViewById(R.id.addressET);
        noteET = findViewById(R.id.noteET);

        fillOutEditTexts();
        yourOrderTotalTxt.setText(getString(R.string.price_help_total_txt, orderMain.getCalculatedTotal()));
        // Any children already in the layout are removed so that only the adapter's rows are
        // shown.
        yourOrderLayout.removeAllViews();

        // The adapter serves only as a row factory: each cart item gets its own view from getView
        // with no recycling, and that view is added straight to the LinearLayout.
        CheckoutRowAdapter checkoutRowAdapter = new CheckoutRowAdapter(this, orderMain.getCartList());
        for (int i = 0; i < checkoutRowAdapter.getCount(); i++) {
            View item = checkoutRowAdapter.getView(i, null, yourOrderLayout);
            yourOrderLayout.addView(item);
        }
        placeOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearEditTextFocus();
                String fullName = fullNameET.getText().toString().trim();
                String mail = mailET.getText().toString().trim();
                String phone = phoneET.getText().toString().trim();
                String province = provinceET.getText().toString().trim();
                String city = cityET.getText().toString().trim();
                String district = districtET.getText().toString().trim();
                String address = addressET.getText().toString().trim();
                String note = noteET.getText().toString().trim();

                // Checks the trimmed values, so input made only of spaces counts as empty; the
                // note is the only optional field.
                if (fullName.length() > 0 && mail.length() > 0 && phone.length() > 0 &&
                        province.length() > 0 && city.length() > 0 &&
                        district.length() > 0 && address.length() > 0) {

                    if (mail.length() > 3 && Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                        User user = new User(fullName, mail, phone, province, city, district, address);
                        // The user is saved before the request is sent, so the fields are
                        // prefilled next time even if the submission fails.
                        savedData.edit().putString(prefUserData, new Gson().toJson(user)).apply();
                        orderMain.updateOrder(user, note);
                        // The dialog has to exist before the task starts, because onPostExecute
                        // writes to its views when the request fails.
                        openLoadingDialog();
                        new SaveOrder().execute();

                    } else {

                        showToast("Please enter valid email address");
                    }

                } else {

                    showToast("Fill in all required entry fields");
                }
            }
        });
    }

    /**
     * Returns false when no order is stored, when its JSON does not parse, or when the cart list
     * is empty; for example, a stored order with an empty cart makes onCreate finish at once.
     */
    private boolean enterActivity() {
        savedData = getSharedPreferences(APP_DATA, Context.MODE_PRIVATE);
        String orderString = savedData.getString(prefOrderData, null);
        UnitClass.logMessage("CheckoutActivity orderString: " + orderString);
        if (orderString == null) return false;
        try {
            orderMain = new Order(new JSONObject(orderString));
            return !orderMain.getCartList().isEmpty();

        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the existing history, appends this order and writes the whole list back as Gson JSON,
     * then removes the pending order so a later checkout finds none. NEW_TASK together with
     * CLEAR_TASK empties the back stack, so pressing back on the thank-you screen does not return
     * here.
     */
    private void finishOrder() {
        ArrayList<Order> orderHistoryList = createOrderHistory(savedData);
        orderHistoryList.add(orderMain);
        savedData.edit().putString(prefOrderHistoryList, new Gson().toJson(orderHistoryList)).apply();
        savedData.edit().remove(prefOrderData).apply();

        Intent intent = new Intent(CheckoutActivity.this, ThankYouActivity.class);
        intent.putExtra(intentMoneyTotal, orderMain.getCalculatedTotal());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void clearEditTextFocus() {
        hideKeyboard(this);
        fullNameET.clearFocus();
        mailET.clearFocus();
        phoneET.clearFocus();
        provinceET.clearFocus();
        cityET.clearFocus();
        districtET.clearFocus();
        addressET.clearFocus();
        noteET.clearFocus();
    }

    /**
     * Restores the seven fields stored by the click handler; the note is not part of User and is
     * not restored. When the JSON does not parse, the fields stay as they are.
     */
    private void fillOutEditTexts() {
        String userData = savedData.getString(prefUserData, null);
        if (userData == null) return;
        try {
            User user = new User(userData);
            fullNameET.setText(user.getFullName());
            mailET.setText(user.getMail());
            phoneET.setText(user.getPhone());
            provinceET.setText(user.getProvince());
            cityET.setText(user.getCity());
            districtET.setText(user.getDistrict());
            addressET.setText(user.getAddress());

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Cancelling the previous toast stops messages from queuing up when the button is tapped
     * several times.
     */
    public void showToast(String str) {
        if (toastMain != null) {
            toastMain.cancel();
        }
        toastMain = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        toastMain.show();
    }

    /**
     * Result codes: the server's "success" value, or -1 when the HTTP status is not successful,
     * when there is no body, or when an I/O or JSON error occurs.
     */
    private class SaveOrder extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... strings) {

            // Sends a multipart form with two parts: the phpCheck value and the whole order as
            // Gson JSON.
            String urlLink = getString(R.string.url) + "orderCheeseJson.php";
            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("phpCheck", phpPassCheck)
                    .addFormDataPart("orderMain", new Gson().toJson(orderMain))
                    .build();
            Request request = new Request.Builder().url(urlLink).post(formBody).build();

            // try-with-resources closes the response on every path, including the early throw.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                if (response.body() != null) {
                    String requestResponse = Objects.requireNonNull(response.body()).string();
                    logMessage("RequestResponseJson_SaveOrder: " + requestResponse);
                    JSONObject json = new JSONObject(requestResponse);
                    // getInt throws a JSONException when the key is missing or not numeric, and
                    // the catch below turns that into -1.
                    return json.getInt("success");
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer value) {
            // Only 1 counts as success; 0, -1 or any other code takes the error branch.
            if (value == 1) {
                if (alertDialogMain != null) {
                    alertDialogMain.dismiss();
                }
                finishOrder();

            } else {
                // On failure the order stays pending and the dialog stays open, now showing the
                // error: the spinner is hidden and whiteItemTxt appears as the only way to close
                // the dialog, which cannot be cancelled.
                titleDialogTxt.setText(getString(R.string.check_net_and_try_txt));
                titleDialogTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                titleDialogTxt.setTypeface(titleDialogTxt.getTypeface(), Typeface.BOLD);
                titleDialogTxt.setTextColor(getColor(R.color.redSoftColor));
                whiteItemTxt.setVisibility(View.VISIBLE);
                loadingDialogView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Set by loadingDialog, so they stay null until the first dialog is opened.
     */
    TextView whiteItemTxt, titleDialogTxt;
    AlertDialog alertDialogMain;
    AVLoadingIndicatorView loadingDialogView;

    /**
     * Builds a new dialog only when none exists or the previous one is closed, so a second tap
     * while one is showing does not stack dialogs.
     */
    private void openLoadingDialog() {
        if (alertDialogMain == null) {
            loadingDialog();
        } else if (!alertDialogMain.isShowing()) {
            loadingDialog();
        }
    }

    /**
     * Each call inflates a new view and replaces the dialog and view references that onPostExecute
     * later uses.
     */
    private void loadingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(CheckoutActivity.this, R.style.AlertDialogTheme);
        @SuppressLint("InflateParams")
        View v = View.inflate(CheckoutActivity.this, R.layout.custom_dialog_loading, null);
        titleDialogTxt = v.findViewById(R.id.titleTxt);
        loadingDialogView = v.findViewById(R.id.loadingView);
        whiteItemTxt = v.findViewById(R.id.whiteItemTxt);
        // Kept hidden while loading and shown only by the failure branch of onPostExecute.
        whiteItemTxt.setVisibility(View.GONE);
        whiteItemTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialogMain.dismiss();
            }
        });

        // Back and touches outside are both disabled, so only a successful result or whiteItemTxt
        // closes the dialog.
        builder.setCancelable(false);
        builder.setView(v);

        alertDialogMain = builder.create();
        alertDialogMain.show();
        alertDialogMain.setCanceledOnTouchOutside(false);

        // Applied after show(): the window is widened to the full screen width and given a
        // transparent background, so only the inflated layout is drawn.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(Objects.requireNonNull(alertDialogMain.getWindow()).getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        alertDialogMain.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogMain.getWindow().setAttributes(lp);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears focus and hides the keyboard when the screen loses the foreground.
        clearEditTextFocus();
    }
}
