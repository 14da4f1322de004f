/*
 * Shows one cheese that arrives as JSON, lets the user pick an amount and add it to the cart, and
 * links to the cart. onCreate reads the cheese from the launching intent or, after recreation,
 * from the state written by onSaveInstanceState, and finishes when it does not parse.
 * enterActivity sets savedData and cheeseMain and fills the layout before the listeners are wired.
 * updateCartBtns checks the stored order for this cheese to choose between the amount picker and
 * the view-cart/add-more buttons. A tag click hands the tag back to the caller with RESULT_OK, and
 * returning from the cart closes this screen too.
 */
package com.zensarel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zensarel.Adapters.TagAdapter;
import com.zensarel.Interfaces.OnTagClickListener;
import com.zensarel.Models.Cheese;
import com.zensarel.Models.Order;

import org.json.JSONException;
import org.json.JSONObject;

import static com.zensarel.UnitClass.APP_DATA;
import static com.zensarel.UnitClass.addToCart;
import static com.zensarel.UnitClass.getWeightString;
import static com.zensarel.UnitClass.intentCheeseId;
import static com.zensarel.UnitClass.intentExtraCheese;
import static com.zensarel.UnitClass.intentSearchTagNow;
import static com.zensarel.UnitClass.intentSnapPosition;
import static com.zensarel.UnitClass.prefOrderData;

public class DetailsActivity extends AppCompatActivity {

    ScrollView rootScrollViewLayout;
    ConstraintLayout chooseAmountLayout;
    TextView minusBtn, plusBtn;
    TextView amountNumTxt, priceForAmountTxt, weightForAmountTxt;
    LinearLayout addToCartBtn;
    TextView titleTxt, descTxt;
    LinearLayout viewCartBtn, addMoreBtn;
    RecyclerView catTagsRecyclerView;
    Cheese cheeseMain;
    /**
     * Read from the entry bundle and written back in onSaveInstanceState; this screen passes it
     * through unchanged.
     */
    int curSnapPosition;
    Toast toastMain;
    SharedPreferences savedData;
    /**
     * Request code for the cart screen; onActivityResult compares against it.
     */
    public static final int OPEN_CART_ACTIVITY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The views are found before enterActivity runs, because enterActivity calls
        // updateCartBtns and confLayout, which write to them.
        rootScrollViewLayout = findViewById(R.id.rootScrollViewLayout);
        chooseAmountLayout = findViewById(R.id.chooseAmountLayout);
        minusBtn = findViewById(R.id.minusBtn);
        plusBtn = findViewById(R.id.plusBtn);
        amountNumTxt = findViewById(R.id.amountNumTxt);
        priceForAmountTxt = findViewById(R.id.priceForAmountTxt);
        weightForAmountTxt = findViewById(R.id.weightForAmountTxt);
        addToCartBtn = findViewById(R.id.addToCartBtn);
        titleTxt = findViewById(R.id.titleTxt);
        descTxt = findViewById(R.id.descTxt);
        viewCartBtn = findViewById(R.id.viewCartBtn);
        addMoreBtn = findViewById(R.id.addMoreBtn);
        catTagsRecyclerView = findViewById(R.id.catTagsRecyclerView);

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

        boolean entered = false;
        // A first launch reads the intent extras; a recreation reads the bundle from
        // onSaveInstanceState, which uses the same two keys.
        if (savedInstanceState == null) {
            Bundle passedBundle = getIntent().getExtras();
            if (passedBundle != null) {
                entered = enterActivity(passedBundle);
            }
        } else {
            entered = enterActivity(savedInstanceState);
        }

        // The return after finish keeps the listener setup below from running with a null
        // cheeseMain.
        if (!entered) {
            finish();
            return;
        }

        if (cheeseMain.getCatTagList().isEmpty()) {
            catTagsRecyclerView.setVisibility(View.GONE);

        } else {
            catTagsRecyclerView.setVisibility(View.VISIBLE);
            // Set Adapter
            TagAdapter adapter = new TagAdapter(this, cheeseMain.getCatTagList());
            catTagsRecyclerView.setAdapter(adapter);
            adapter.setOnTagClickListener(new OnTagClickListener() {
                @Override
                public void OnTagClick(String tagText) {
                    // The tag goes back to the caller under intentSearchTagNow, and this screen
                    // closes so the caller can act on it.
                    Intent intent = new Intent();
                    intent.putExtra(intentSearchTagNow, tagText);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
            // Jump to the last tag, then smoothly scroll back to the first one
            if (cheeseMain.getCatTagList().size() > 2) {
                // Runs only with more than two tags. With 5 tags, for example, the list jumps to
                // index 4, and after the next animation frame plus 250 ms it scrolls smoothly back
                // to index 0; the isFinishing check skips the scroll when the screen is already
                // closing.
                final LinearLayoutManager linearLayoutManager = ((LinearLayoutManager) catTagsRecyclerView.getLayoutManager());
                if (linearLayoutManager != null) {
                    linearLayoutManager.scrollToPosition(adapter.getItemCount() - 1);
                    linearLayoutManager.postOnAnimation(new Runnable() {
                        @Override
                        public void run() {
                            if (isFinishing()) return;
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LinearSmoothScroller smoothScroller = new LinearSmoothScroller(DetailsActivity.this) {
                                        private static final float MILLISECONDS_PER_INCH = 100f;

                                        @Override
                                        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                            // Returns milliseconds per pixel: at 480 dpi this is
                                            // 100 / 480 ≈ 0.21 ms, so scrolling one inch (480 px)
                                            // takes about 100 ms.
                                            return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                                        }
                                    };
                                    smoothScroller.setTargetPosition(0);
                                    linearLayoutManager.startSmoothScroll(smoothScroller);
                                }
                            }, 250);
                        }
                    });
                }
            }
        }

        minusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The returned string is ignored; setPriceForAmountTxt reads the new amount and
                // redraws the amount, price and weight.
                cheeseMain.decreaseAmountAndGetString(DetailsActivity.this);
                setPriceForAmountTxt();
            }
        });
        plusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cheeseMain.increaseAmountAndGetString(DetailsActivity.this);
                setPriceForAmountTxt();
            }
        });
        addToCartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Adds the chosen amount, then re-reads the stored order so the buttons reflect
                // what addToCart saved.
                addToCart(savedData, cheeseMain, cheeseMain.getAmount());
                updateCartBtns();
            }
        });

        viewCartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cheese id goes to the cart screen; whatever result comes back is handled in
                // onActivityResult.
                Intent intent = new Intent(DetailsActivity.this, CartActivity.class);
                intent.putExtra(intentCheeseId, cheeseMain.getId());
                startActivityForResult(intent,OPEN_CART_ACTIVITY);
            }
        });
        addMoreBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * Returns true only when the bundle holds cheese JSON that parses; on success the cart buttons
     * and the layout are filled before onCreate continues.
     */
    private boolean enterActivity(Bundle passedBundle) {
        String cheeseModelString = passedBundle.getString(intentExtraCheese, null);
        curSnapPosition = passedBundle.getInt(intentSnapPosition, 0);
        savedData = getSharedPreferences(APP_DATA, Context.MODE_PRIVATE);
        if (cheeseModelString == null) {
            return false;
        }
        try {
            cheeseMain = new Cheese(new JSONObject(cheeseModelString));
            updateCartBtns();
            confLayout();
            return true;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * When no order is stored, or it does not parse, nothing changes and the views keep their
     * visibility from the layout. An index of -1 means the cheese is not in the cart, so the
     * amount picker is shown; otherwise the cart buttons replace it.
     */
    private void updateCartBtns() {
        String orderString = savedData.getString(prefOrderData, null);
        if (orderString != null) {
            try {
                Order orderMain = new Order(new JSONObject(orderString));
                if (orderMain.indexOfCheeseInCart(cheeseMain.getId()) == -1) {
                    chooseAmountLayout.setVisibility(View.VISIBLE);
                    viewCartBtn.setVisibility(View.GONE);
                    addMoreBtn.setVisibility(View.GONE);

                } else {
                    chooseAmountLayout.setVisibility(View.GONE);
                    viewCartBtn.setVisibility(View.VISIBLE);
                    addMoreBtn.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void confLayout() {
        // Loads the high-quality image and shows the low-quality image as its thumbnail, itself
        // loaded at 10% of the target size; the placeholder covers both loading and failure.
        Glide.with(this).
                load(cheeseMain.getHQUrl()).
                thumbnail(Glide.with(this).load(cheeseMain.getLQImg()).thumbnail(0.1f)).
                placeholder(R.drawable.placeholder).
                error(R.drawable.placeholder).
                into((ImageView) findViewById(R.id.productImg));

        // An empty description hides the text view instead of leaving a blank gap.
        if (cheeseMain.getDesc().isEmpty()) {
            descTxt.setVisibility(View.GONE);
        } else {
            descTxt.setText(cheeseMain.getDesc());
        }
        setPriceForAmountTxt();
        titleTxt.setText(cheeseMain.getName());
    }

    private void setPriceForAmountTxt() {
        amountNumTxt.setText(String.valueOf(cheeseMain.getAmount()));
        priceForAmountTxt.setText(getString(R.string.price_help_txt, cheeseMain.getCalculatedPrice()));

        // Hides the weight only when the computed weight is 0 while the amount is positive; at
        // amount 0 the weight line stays visible with getWeightString(0).
        if (cheeseMain.getCalculatedWeight() == 0 && cheeseMain.getAmount() > 0) {
            weightForAmountTxt.setVisibility(View.GONE);
        } else {
            weightForAmountTxt.setVisibility(View.VISIBLE);
            weightForAmountTxt.setText(getWeightString(cheeseMain.getCalculatedWeight()));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result from the cart, including a cancel, also closes this screen through
        // onBackPressed.
        if (requestCode == OPEN_CART_ACTIVITY){
            onBackPressed();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    public void showToast(String str) {
        if (toastMain != null) {
            toastMain.cancel();
        }
        toastMain = Toast.makeText(this, str, Toast.LENGTH_SHORT);
        toastMain.show();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the cheese under the same key the intent uses, so enterActivity reads both bundles
        // the same way on recreation.
        outState.putString(intentExtraCheese, new Gson().toJson(cheeseMain));
        outState.putInt(intentSnapPosition, curSnapPosition);
        super.onSaveInstanceState(outState);
    }
}
