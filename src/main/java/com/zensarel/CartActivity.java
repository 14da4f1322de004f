/*
 * Shows the saved cart as a list, lets the user change an item's amount or remove it through a
 * dialog, and leads on to checkout. onCreate first rebuilds the Order from the JSON string in
 * shared preferences and closes the screen if that string is absent or unreadable. It then reads
 * an optional cheese id from the intent extras or the saved state and scrolls that item to the
 * middle of the list. Item taps go through openCheeseDialog, which opens only one dialog at a
 * time, gated by the allowCheeseDialog flag and by whether alertDialogMain is showing. Each change
 * in the dialog edits the shared orderMain, writes the whole order back under the same preference
 * key and refreshes the adapter.
 */
package com.zensarel;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zensarel.Adapters.CartListView;
import com.zensarel.Interfaces.OnFooterItemClickListener;
import com.zensarel.Interfaces.OnProductClickListener;
import com.zensarel.Models.Cheese;
import com.zensarel.Models.Order;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CartActivity extends AppCompatActivity {

    RecyclerView cartListView;
    AlertDialog alertDialogMain;
    /**
     * Handed to the adapter and mutated by every dialog action, which then persists the whole
     * object, so the list, the saved data and the checkout check all see one order.
     */
    Order orderMain;
    /**
     * Preference file the order is read from in enterActivityGetOrder and written back to after
     * every change in the dialog.
     */
    SharedPreferences savedData;
    CartListView cartListAdapter;
    /**
     * Cheese id to bring into view; it stays 0 when the intent has no extras and is -1 when the
     * extras lack the key, and either value skips the scroll.
     */
    int scrollToCheeseId;
    /**
     * List position to scroll to, which is one past the index the order reports for the cheese.
     */
    int indexOfCheeseInCart;
    private Toast toastMain;
    /**
     * Cleared while the initial scroll runs and while a dialog is open, then set again by delayed
     * handlers, so taps made during those periods are ignored.
     */
    boolean allowCheeseDialog = true;

    private void enterActivity(Bundle arg) {
        // Called with either the launch extras or the saved state, since both carry the id under
        // the same key; orderMain must already be loaded.
        scrollToCheeseId = arg.getInt(UnitClass.intentCheeseId,-1);
        if (scrollToCheeseId > 0) {
            // Example: a cheese the order reports at index 2 gives list position 3.
            indexOfCheeseInCart = orderMain.indexOfCheeseInCart(scrollToCheeseId) + 1;
        } else {
            indexOfCheeseInCart = -1;
        }
    }

    /*
    A function to enter this activity that will return false if the local data of order
    doesn't exists so we could close the activity
     */
    private boolean enterActivityGetOrder() {
        savedData = getSharedPreferences(UnitClass.APP_DATA,MODE_PRIVATE);
        String orderString = savedData.getString(UnitClass.prefOrderData,null);
        UnitClass.logMessage("CartActivity orderString: " + orderString);
        // this should never happen
        if (orderString == null) {
            // onCreate finishes the activity on false, so every later step can rely on orderMain
            // being set.
            return false;
        } else {
            try {
                // A malformed stored string is treated the same as a missing one.
                orderMain = new Order(new JSONObject(orderString));
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cart);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


// Set up the toolbar.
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

        // Must run before enterActivity and the adapter are set up, because both read orderMain.
        if (!enterActivityGetOrder()) {
            finish();
            return;
        }

        // A fresh launch takes the target from the intent, while a recreated activity takes the
        // value stored by onSaveInstanceState.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras != null) {
                enterActivity(extras);
            }
        } else {
            enterActivity(savedInstanceState);
        }

        cartListView = findViewById(R.id.cartListView);
        cartListAdapter = new CartListView(this,orderMain, scrollToCheeseId);
        cartListView.setAdapter(cartListAdapter);

        if (scrollToCheeseId > 0) {
            // prevent the cheese dialog before the scroll is complete
            allowCheeseDialog = false;

            // Posted so the code runs after the RecyclerView has been laid out and getHeight
            // returns its real size.
            cartListView.post(new Runnable() {
                @Override
                public void run() {

                    LinearLayoutManager lm = (LinearLayoutManager) cartListView.getLayoutManager();
                    if (lm != null) {
                        int viewHeight = cartListView.getHeight();

                        // Centres a row taken as 55dp tall. With a 1000px view and 55dp equal to
                        // 165px, the offset is 500 - 82 = 418px, and integer division drops the
                        // half pixel.
                        int offset = (viewHeight / 2) - (UnitClass.dpToPx(55) / 2);
                        lm.scrollToPositionWithOffset(indexOfCheeseInCart, offset);
                    }

                    // Half a second after the scroll is requested, taps are allowed again and the
                    // list is refreshed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            allowCheeseDialog = true;
                            cartListAdapter.updateAdapter();
                        }
                    }, 500);
                }
            });
        }

        cartListAdapter.setOnProductClickListener(new OnProductClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void OnProductClick(Cheese cheeseChoosed, int indexOfCheese) {
                openCheeseDialog(cheeseChoosed, indexOfCheese);
            }
        });

        cartListAdapter.setOnFooterItemClickListener(new OnFooterItemClickListener() {
            @Override
            public void OnFooterItemClick(int viewId) {
                switch (viewId) {
                    case R.id.addMoreBtn:
                        // Leaves the cart the same way the back key does, so the user can pick
                        // more items.
                        onBackPressed();
                        break;
                    case R.id.checkoutBtn:
                        // Checkout opens only when the cart has items; an empty cart gets a toast
                        // instead.
                        if(!orderMain.getCartList().isEmpty()) {
                            Intent toCheckoutActivity = new Intent(CartActivity.this,CheckoutActivity.class);
                            startActivity(toCheckoutActivity);
                        } else {
                            showToast("Cart is empty");
                        }
                        break;
                }
            }
        });
    }

    private void openCheeseDialog(Cheese cheeseChoosed,int indexOfCheese) {
        if (!allowCheeseDialog) {
            return;
        }

        // A new dialog is built only when none exists yet or the previous one is no longer
        // showing.
        if (alertDialogMain == null) {
            cheeseDialog(cheeseChoosed,indexOfCheese);
        } else if (!alertDialogMain.isShowing()){ // never open another dialog while the other is shown
            cheeseDialog(cheeseChoosed,indexOfCheese);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void cheeseDialog(Cheese cheeseToModify, int pos) {
        // Blocks further taps until the dismiss handler turns them back on.
        allowCheeseDialog = false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ProfileDialogSlideMain);

        View layout = View.inflate(this, R.layout.custom_dialog_change_item, null);

        ImageView productImg = layout.findViewById(R.id.productImg);
        TextView titleTxt = layout.findViewById(R.id.titleTxt);
        TextView amountNumTxt = layout.findViewById(R.id.amountNumTxt);
        TextView minusBtn = layout.findViewById(R.id.minusBtn);
        TextView plusBtn = layout.findViewById(R.id.plusBtn);
        TextView weightForAmountTxt = layout.findViewById(R.id.weightForAmountTxt);
        TextView priceForAmountTxt = layout.findViewById(R.id.priceForAmountTxt);
        TextView blueItem = layout.findViewById(R.id.blueItem);
        TextView redItem = layout.findViewById(R.id.redItem);
        ImageView cancelBtn = layout.findViewById(R.id.cancelBtn);

        titleTxt.setText(cheeseToModify.getName());

        // Loads the high quality image and shows the low quality one (itself preceded by a
        // tenth-size thumbnail) while it loads. The placeholder covers both the loading and the
        // error case.
        Glide.with(this).load(cheeseToModify.getHQUrl())
                .thumbnail(Glide.with(this).load(cheeseToModify.getLQImg()).thumbnail(0.1f))
                .placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(productImg);

        setPriceForAmountTxt(cheeseToModify, amountNumTxt, weightForAmountTxt, priceForAmountTxt);

        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes the amount on the cheese object, then the three texts are redrawn from
                // its new state.
                cheeseToModify.decreaseAmountAndGetString(CartActivity.this);
                setPriceForAmountTxt(cheeseToModify, amountNumTxt, weightForAmountTxt, priceForAmountTxt);

                // Writes the changed cheese back at its position before the whole order is
                // serialized with Gson and saved, so a reopened cart shows the new amount.
                orderMain.getCartList().set(pos,cheeseToModify);

                // Save the updated order
                SharedPreferences.Editor editor = savedData.edit();
                String gsonString = new Gson().toJson(orderMain);
                editor.putString(UnitClass.prefOrderData,gsonString).apply();

                cartListAdapter.updateAdapter(orderMain);
            }
        });

        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the minus handler: it changes the amount, redraws, stores and persists
                // the order, then refreshes the list.
                cheeseToModify.increaseAmountAndGetString(CartActivity.this);
                setPriceForAmountTxt(cheeseToModify, amountNumTxt, weightForAmountTxt, priceForAmountTxt);

                orderMain.getCartList().set(pos,cheeseToModify);

                // Save the updated order
                SharedPreferences.Editor editor = savedData.edit();
                String gsonString = new Gson().toJson(orderMain);
                editor.putString(UnitClass.prefOrderData,gsonString).apply();


                cartListAdapter.updateAdapter(orderMain);
            }
        });

        blueItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogMain.dismiss();
            }
        });

        redItem.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onClick(View v) {
                // Removes by the position captured when the dialog opened. The dialog is dismissed
                // right after, so that position is never reused on the shorter list.
                orderMain.getCartList().remove(pos);

                // Save the order without the removed cheese
                SharedPreferences.Editor editor = savedData.edit();
                String gsonString = new Gson().toJson(orderMain);
                editor.putString(UnitClass.prefOrderData,gsonString).apply();

                cartListAdapter.updateAdapter(orderMain);
                alertDialogMain.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogMain.dismiss();
            }
        });

        // Runs however the dialog closes, whether through the blue item, the cancel icon, removal
        // or a system dismiss. It is the only place that re-enables taps after a dialog.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onDismiss(DialogInterface dialog) {

                // Refresh the list and allow the dialog again after a short delay
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cartListAdapter != null) {
                            cartListAdapter.updateAdapter();
                        }
                        allowCheeseDialog = true;
                    }
                }, 100);
            }
        });

        builder.setView(layout);
        alertDialogMain = builder.create();

        // Width and height are applied once the dialog has been shown, so they act on the dialog's
        // live window.
        alertDialogMain.show();

        // Set the width of the dialog proportional to 100% of the screen width
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // Copies the current window attributes so that only the width and height differ from them.
        layoutParams.copyFrom(Objects.requireNonNull(alertDialogMain.getWindow()).getAttributes());
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        alertDialogMain.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialogMain.getWindow().setAttributes(layoutParams);

    }

    private void setPriceForAmountTxt(Cheese cheeseToModify, TextView amountNumTxt, TextView weightForAmountTxt, TextView priceForAmountTxt ) {
        amountNumTxt.setText(String.valueOf(cheeseToModify.getAmount()));
        priceForAmountTxt.setText(getString(R.string.price_help_txt, cheeseToModify.getCalculatedPrice()));
        // The weight text is hidden only for a positive amount whose calculated weight is 0. For
        // example, an amount of 2 with weight 0 hides it, while an amount of 0 still shows it.
        if (cheeseToModify.getCalculatedWeight() == 0 && cheeseToModify.getAmount() > 0) {
            weightForAmountTxt.setVisibility(View.GONE);
        } else {
            weightForAmountTxt.setVisibility(View.VISIBLE);
            weightForAmountTxt.setText(UnitClass.getWeightString(cheeseToModify.getCalculatedWeight()));
        }
    }
    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow behaves exactly like the back key.
        onBackPressed();
        return true;
    }

    public void showToast (String toastMessage) {
        // Cancels the previous toast so that rapid messages replace each other instead of queuing.
        if (toastMain != null) {
            toastMain.cancel();
        }

        toastMain = Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT);
        toastMain.show();
    }

    /**
     * Only the id is stored. On recreation, enterActivity recomputes the list position from the
     * freshly reloaded order.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Recreation reads the scroll target back from here.
        outState.putInt(UnitClass.intentCheeseId, scrollToCheeseId);
        super.onSaveInstanceState(outState);
    }
}
