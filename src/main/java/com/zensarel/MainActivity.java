/*
 * Runs the shop's home screen, which shows a catalogue fetched from the server's getAllCheese.php
 * endpoint and hands it to every CheeseFragment hosted under the primary navigation fragment.
 * Calling getAllCheese turns the sort, search and menu options off, resets them and starts a
 * GetAllCheese background task. That task fills cheeseList, catTagList and promoCheese. On success
 * onPostExecute rebuilds the options menu and calls updateFragmentArray, which refreshes the cart
 * button and promo banner, gives the fragments the new list and turns the options back on. Sort,
 * search, list/grid and scroll-to-top requests are forwarded to the fragments the same way, and
 * only while enableOptions is true. Info pages open in a WebViewFragment placed in a shared helper
 * container.
 */
package com.zensarel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.TransitionManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.zensarel.CustomClasses.CenteredImageSpan;
import com.zensarel.CustomClasses.CustomAppBarLayout;
import com.zensarel.Fragments.CheeseFragment;
import com.zensarel.Fragments.StartUpHomeFragment;
import com.zensarel.Fragments.WebViewFragment;
import com.zensarel.Models.Cheese;
import com.zensarel.Models.Order;
import com.zensarel.Models.PromoCheese;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.zensarel.UnitClass.dpToPx;
import static com.zensarel.UnitClass.logMessage;
import static com.zensarel.UnitClass.phpPassCheck;

public class MainActivity extends AppCompatActivity {
    ImageView listItemImg, gridItemImg, promoImg, logoImg;
    TextView scrollToTopBtn, titleTxt, checkOutPromoBtn, dismissPromoBtn;
    LinearLayout optionsLayout, promoLayout;
    Spinner dropdownView;
    SearchView searchView;
    FloatingActionButton viewCartBtn;
    CustomAppBarLayout appBar;

    SharedPreferences savedData;

    WebViewFragment webViewFragment;
    StartUpHomeFragment startUpHomeFragment;
    /**
     * enableOptions gates sorting, searching, list/grid switching and most menu items;
     * enableOpenFragment stops a second info page opening while one is shown or still sliding out;
     * fabVisible mirrors whether the scroll-to-top button replaces the logo and title;
     * allowGetAllCheese is false while a fetch is running; updateList is set in onPause so
     * onResume refreshes.
     */
    boolean enableOptions = false, enableOpenFragment = true, fabVisible = false, allowGetAllCheese = true, updateList = false;
    /**
     * Flipped on every list/grid toggle, and the new value is what CheeseFragment receives, so it
     * starts out meaning list layout.
     */
    private boolean listOrGrid = true;
    String curSearchTxt = "";
    /**
     * curSortId holds the spinner position of the current sort. openCollapseSearch starts at -1,
     * which matches neither 0 nor 1, so the first openCollapseSearch call always applies a search
     * width.
     */
    int curSortId = UnitClass.SORT_RELEVANT, openCollapseSearch = -1;
    /**
     * Epoch milliseconds at which the last fetch started; getAllCheese compares it against its
     * interval argument. Starting at 0 means the first call measures the whole epoch time against
     * that interval.
     */
    long startedGettingCheese = 0;

    /**
     * Replaced on every successful response; checkPromo and the promo button read it on the UI
     * thread.
     */
    PromoCheese promoCheese;
    /**
     * cheeseList and catTagList are cleared and refilled inside doInBackground on the task's
     * worker thread, then handed to fragments and the menu on the UI thread after onPostExecute.
     */
    List<Cheese> cheeseList;
    List<String> catTagList;

    private OkHttpClient client = null;
    /**
     * Holds the last toast so showToast can cancel it before showing the next one.
     */
    private Toast toastMain;

    /**
     * Binds views, builds the HTTP client and the sort spinner, and wires every listener; options
     * stay disabled here until the first successful fetch turns them on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        listItemImg = findViewById(R.id.listItemImg);
        gridItemImg = findViewById(R.id.gridItemImg);
        dropdownView = findViewById(R.id.dropdownView);
        searchView = findViewById(R.id.searchView);
        optionsLayout = findViewById(R.id.optionsLayout);
        scrollToTopBtn = findViewById(R.id.scrollToTopBtn);
        logoImg = findViewById(R.id.logoImg);
        titleTxt = findViewById(R.id.titleTxt);
        promoLayout = findViewById(R.id.promoLayout);
        promoImg = findViewById(R.id.promoImg);
        checkOutPromoBtn = findViewById(R.id.checkOutPromoBtn);
        dismissPromoBtn = findViewById(R.id.dismissPromoBtn);
        viewCartBtn = findViewById(R.id.viewCartBtn);

        Toolbar toolbar = findViewById(R.id.toolbar);
        appBar = findViewById(R.id.appBar);
        // Replaces the toolbar's three-dot overflow icon with the app's own drawable; the custom
        // action bar view is shown in place of the title.
        toolbar.setOverflowIcon(getDrawable(R.drawable.ic_options_2));
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // A connect over 5 s, a write over 10 s or a read over 30 s makes the call throw
        // IOException, which GetAllCheese reports as -2, the check-network message.
        client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();

        cheeseList = new ArrayList<>();
        catTagList = new ArrayList<>();

        savedData = getSharedPreferences(UnitClass.APP_DATA, MODE_PRIVATE);
        // The flag defaults to true, and openStartHomeFragment writes false at once, so the
        // start-up screen appears only on the first launch with this preference file.
        if (savedData.getBoolean(UnitClass.prefOpenStartUpImg, true)) {
            openStartHomeFragment();
        }

        // Each entry's index is the spinner position, and onItemSelected stores that position in
        // curSortId and passes it to onSortList, so this order must match the sort ids
        // CheeseFragment expects.
        List<CharSequence> spinnerArray = new ArrayList<>();
        spinnerArray.add(0, menuIconWithTextNormal(getDrawable(R.drawable.ic_target3), "Relevant"));
        spinnerArray.add(1, menuIconWithTextNormal(getDrawable(R.drawable.ic_star2), "Latest first"));
        spinnerArray.add(2, menuIconWithTextNormal(getDrawable(R.drawable.ic_price_low), "Lowest price first"));
        spinnerArray.add(3, menuIconWithTextNormal(getDrawable(R.drawable.ic_price_tag), "Highest price first"));

        final ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, R.layout.dropdown_item, spinnerArray);
        adapter.setDropDownViewResource(R.layout.dropdown_item2);
        dropdownView.setAdapter(adapter);

        // Loads the background drawable through Glide with all disk caching enabled, so later
        // launches can reuse the decoded image.
        Glide.with(this)
                .load(R.drawable.main_bg_red)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .into((ImageView) findViewById(R.id.mainBgImg));

        dropdownView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Selecting the sort already in force does nothing. This also skips the spinner's
                // initial selection callback for position 0 when curSortId already equals 0.
                if (curSortId == position) {
                    return;
                }
                curSortId = position;
                onSortList(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Only one of the two layout buttons is visible at a time; a tap swaps them and flips the
        // layout, unless options are disabled.
        listItemImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!enableOptions) {
                    return;
                }
                listItemImg.setVisibility(View.GONE);
                gridItemImg.setVisibility(View.VISIBLE);
                toggleListGrid();
            }
        });

        gridItemImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!enableOptions) {
                    return;
                }
                listItemImg.setVisibility(View.VISIBLE);
                gridItemImg.setVisibility(View.GONE);
                toggleListGrid();
            }
        });

        // Starts the search view at its narrow width; later calls change it only when the state
        // actually changes.
        openCollapseSearch(0);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting needs no extra handling, because the list is already filtered on
                // every text change below.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on each keystroke; onSearchedEntered ignores it while options are
                // disabled, for example during a fetch.
                onSearchedEntered(newText);
                return true;
            }
        });

        dismissPromoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promoLayout.setVisibility(View.GONE);
            }
        });

        checkOutPromoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent targetIntent = new Intent(MainActivity.this, DetailsActivity.class);
                // The promo layout is made visible only by checkPromo, which first checks that
                // promoCheese and its cheese are set, so the cheese is serialized with Gson for
                // the details screen.
                targetIntent.putExtra(UnitClass.intentExtraCheese, new Gson().toJson(promoCheese.getPromoCheese()));
                startActivityForResult(targetIntent, UnitClass.OPEN_DETAILS_ACTIVITY);

                // The banner is hidden 100 ms after the details screen is started, rather than
                // before the launch.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        promoLayout.setVisibility(View.GONE);
                    }
                }, 100);
            }
        });

        scrollToTopBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToTop(true);
            }
        });

        // The cart button stays hidden until checkCart finds a stored order with at least one cart
        // entry.
        viewCartBtn.setVisibility(View.GONE);
        viewCartBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent targetIntent = new Intent(MainActivity.this, CartActivity.class);
                startActivity(targetIntent);
            }
        });
    }

    /**
     * Shows the one-time start-up screen full-screen inside the shared helper container.
     */
    private void openStartHomeFragment() {
        // The flag is cleared before the fragment is shown, so leaving the app while it is on
        // screen still keeps it from appearing again.
        savedData.edit().putBoolean(UnitClass.prefOpenStartUpImg, false).apply();
        UnitClass.hideSystemUI(this);
        findViewById(R.id.mainFragmentHelpLayout).setVisibility(View.VISIBLE);

        startUpHomeFragment = StartUpHomeFragment.newInstance();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.mainFragmentHelpLayout, startUpHomeFragment, "startUpHomeFragment");
        transaction.show(startUpHomeFragment);
        transaction.commit();
    }

    /**
     * The theme is restored even when no start-up fragment exists, and only then does the method
     * return early.
     */
    public void hideStartHomeFragment() {
        UnitClass.setTheme(this);
        if (startUpHomeFragment == null) {
            return;
        }
        FragmentTransaction transaction1 = getSupportFragmentManager().beginTransaction();
        transaction1.remove(startUpHomeFragment);
        transaction1.commit();
        findViewById(R.id.mainFragmentHelpLayout).setVisibility(View.GONE);
    }

    /**
     * Opens an info page in the helper container. A second call is ignored until
     * hideWebViewFragment re-enables opening, so rapid taps cannot stack pages.
     */
    private void openWebViewFragment(String title, String info) {
        if (!enableOpenFragment) {
            return;
        }
        enableOpenFragment = false;
        findViewById(R.id.mainFragmentHelpLayout).setVisibility(View.VISIBLE);

        webViewFragment = WebViewFragment.newInstance(title, info);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_out_right);
        transaction.replace(R.id.mainFragmentHelpLayout, webViewFragment, "webViewFragment");
        transaction.show(webViewFragment);
        transaction.commit();
    }

    /**
     * Slides the info page out and removes it, then reopens the gate for new pages.
     */
    public void hideWebViewFragment() {
        UnitClass.setTheme(this);
        if (webViewFragment == null) {
            return;
        }
        FragmentTransaction transaction1 = getSupportFragmentManager().beginTransaction();
        transaction1.setCustomAnimations(R.anim.slide_from_right, R.anim.slide_out_right);
        transaction1.remove(webViewFragment);
        transaction1.commit();
        // The container stays visible, and new pages stay blocked, for 300 ms so the slide-out
        // animation can play inside it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                enableOpenFragment = true;
                findViewById(R.id.mainFragmentHelpLayout).setVisibility(View.GONE);
            }
        }, 300);
    }

    private void clearFocus() {
        searchView.clearFocus();
        UnitClass.hideKeyboard(this);
    }

    /**
     * Flips the layout and hands each CheeseFragment the current list, sort and search text so it
     * can rebuild. The flag flips even when no navigation fragment exists.
     */
    private void toggleListGrid() {
        listOrGrid = !listOrGrid;
        clearFocus();
        if (getSupportFragmentManager().getPrimaryNavigationFragment() == null) {
            return;
        }
        List<Fragment> fragments = getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof CheeseFragment) {
                ((CheeseFragment) fragment).toggleListGrid(savedData, listOrGrid, cheeseList, curSortId, curSearchTxt);
            }
        }
    }

    /**
     * Swaps the toolbar between the scroll-to-top button and the logo and title. Showing the
     * button is instant; hiding it can be animated.
     */
    public void setScrollToTopVisible(boolean visible, boolean allowAnimate) {
        // Calls that repeat the current state do nothing, so the animations restart only when
        // visibility really changes.
        if (fabVisible == visible) {
            return;
        }
        fabVisible = visible;
        // Stops any slide still running from the previous change before new visibility is set or
        // new animations start.
        scrollToTopBtn.clearAnimation();
        logoImg.clearAnimation();
        titleTxt.clearAnimation();
        if (fabVisible) {
            scrollToTopBtn.setVisibility(View.VISIBLE);
            logoImg.setVisibility(View.GONE);
            titleTxt.setVisibility(View.GONE);
        } else {
            if (allowAnimate) {
                // The button slides out and is set GONE only when its animation ends, so it stays
                // visible during the slide.
                Animation fadeOutAnim = AnimationUtils.loadAnimation(this, R.anim.slide_out_left_alot);
                fadeOutAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        scrollToTopBtn.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                scrollToTopBtn.startAnimation(fadeOutAnim);

                // Title and logo slide in 100 ms after the button starts leaving. Both are made
                // VISIBLE only in the logo animation's end callback.
                Animation fadeInAnim = AnimationUtils.loadAnimation(this, R.anim.slide_in_left_alot);
                fadeInAnim.setStartOffset(100);
                titleTxt.startAnimation(fadeInAnim);

                Animation fadeInAnim1 = AnimationUtils.loadAnimation(this, R.anim.slide_in_left_alot);
                fadeInAnim1.setStartOffset(100);
                fadeInAnim1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        logoImg.setVisibility(View.VISIBLE);
                        titleTxt.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                logoImg.startAnimation(fadeInAnim1);
            } else {
                scrollToTopBtn.setVisibility(View.GONE);
                logoImg.setVisibility(View.VISIBLE);
                titleTxt.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Asks every CheeseFragment to scroll its list back to the top, after dropping search focus
     * and the keyboard.
     */
    private void scrollToTop(boolean allowAnimate) {
        clearFocus();
        if (getSupportFragmentManager().getPrimaryNavigationFragment() == null) {
            return;
        }
        List<Fragment> fragments = getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof CheeseFragment) {
                ((CheeseFragment) fragment).scrollToTop(allowAnimate);
            }
        }
    }

    public int getAppBarState() {
        return appBar.getState();
    }

    public void setAppBarExpanded() {
        appBar.setExpanded(true, true);
    }

    /**
     * Focus is cleared even when options are disabled; the sort itself is forwarded only while
     * they are enabled.
     */
    private void onSortList(int sortId) {
        clearFocus();
        if (!enableOptions) {
            return;
        }
        if (getSupportFragmentManager().getPrimaryNavigationFragment() == null) {
            return;
        }
        List<Fragment> fragments = getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof CheeseFragment) {
                ((CheeseFragment) fragment).onSortList(sortId);
            }
        }
    }

    /**
     * Widens the search box while it holds text and narrows it when it is emptied, then passes the
     * text to each CheeseFragment.
     */
    private void onSearchedEntered(String searchTxt) {
        if (!enableOptions) {
            return;
        }
        if (searchTxt.isEmpty()) {
            openCollapseSearch(0);
        } else {
            openCollapseSearch(1);
        }
        if (getSupportFragmentManager().getPrimaryNavigationFragment() == null) {
            return;
        }
        // The text is stored only when a navigation fragment exists, so toggleListGrid later
        // passes the same text the fragments were given.
        curSearchTxt = searchTxt;
        List<Fragment> fragments = getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof CheeseFragment) {
                ((CheeseFragment) fragment).onSearchedEntered(searchTxt);
            }
        }
    }

    private void showOnlySaved() {
        if (getSupportFragmentManager().getPrimaryNavigationFragment() == null) {
            return;
        }
        for (Fragment fragment : getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getFragments()) {
            if (fragment instanceof CheeseFragment) {
                ((CheeseFragment) fragment).showOnlySaved();
            }
        }
    }

    /**
     * Starts a catalogue fetch unless one is already running or the last one began within
     * allowGetEvery milliseconds.
     */
    public void getAllCheese(long allowGetEvery) {
        if (!allowGetAllCheese) {
            return;
        }
        // With allowGetEvery = 60000 and the last fetch begun 30000 ms ago, 30000 > 60000 is
        // false, so no request is made and the fragments are only told to stop refreshing.
        if (System.currentTimeMillis() - startedGettingCheese > allowGetEvery) {
            startedGettingCheese = System.currentTimeMillis();

            // allowGetAllCheese is set back to true only in onPostExecute, so overlapping calls
            // return early until the task finishes.
            allowGetAllCheese = false;
            setOptionsEnabled(false);
            // Sort and search are reset before the fetch, so the new list starts unfiltered and
            // sorted by relevance. Options are turned off at this point, so onSortList and
            // onSearchedEntered return early while the reset happens, and the stored search text
            // is cleared here.
            dropdownView.setSelection(0);
            searchView.setQuery("", false);
            curSearchTxt = "";
            promoLayout.setVisibility(View.GONE);
            // Offset "0" makes the task clear both lists before filling them.
            new GetAllCheese().execute("0");
        } else {
            // A null argument makes updateFragmentArray cancel the fragments' refresh indicator
            // without new data.
            updateFragmentArray(null);
        }
    }

    /**
     * Posts the offset and check value to the endpoint and parses the JSON reply. doInBackground
     * returns a status code: the server's success value, or -2 for any network, HTTP or parse
     * failure. onPostExecute maps the code to a message.
     */
    private class GetAllCheese extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            String offset = params[0];
            String url = MainActivity.this.getString(R.string.url) + "getAllCheese.php";

            // Sent as multipart form fields phpCheck and startOffset.
            RequestBody formBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("phpCheck", phpPassCheck)
                    .addFormDataPart("startOffset", offset)
                    .build();

            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();

            // try-with-resources closes the response on every path. A non-2xx status is turned
            // into an IOException, so it ends in the catch below and yields -2.
            try (Response response = client.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    throw new IOException("Unexpected code " + response);
                }

                if (response.body() != null) {
                    String RequestResponseJson_GetAllCheese = Objects.requireNonNull(response.body()).string();
                    logMessage("RequestResponseJson_GetAllCheese: " + RequestResponseJson_GetAllCheese);
                    JSONObject GetAllCheeseResp = new JSONObject(RequestResponseJson_GetAllCheese);
                    int GetAllCheeseRespCode = GetAllCheeseResp.getInt("success");
                    // Only success == 1 is parsed; any other value is returned unchanged for
                    // onPostExecute to map.
                    if (GetAllCheeseRespCode == 1) {
                        int promoCheeseId = GetAllCheeseResp.getInt("promoCheeseId");
                        promoCheese = new PromoCheese(GetAllCheeseResp.getString("promoCheeseUrl"));
                        // With offset "0" the lists are rebuilt from scratch; any other offset
                        // would append to what is already loaded.
                        if (offset.equals("0")) {
                            cheeseList.clear();
                            catTagList.clear();
                        }
                        JSONObject cheeseArray = GetAllCheeseResp.getJSONObject("cheeseArray");
                        for (Iterator<String> it = cheeseArray.keys(); it.hasNext(); ) {
                            String key = it.next();
                            Cheese cheeseObj = new Cheese(cheeseArray.getJSONObject(key));
                            // The promo is the first cheese whose id equals promoCheeseId. The
                            // match is made before the active check, so an inactive cheese can
                            // still become the promo while being left out of cheeseList.
                            if (promoCheese.getPromoCheese() == null) {
                                if (cheeseObj.getId() == promoCheeseId) {
                                    promoCheese.setPromoCheese(cheeseObj);
                                }
                            }
                            // Inactive entries are dropped, so fragments and saved-cheese lookups
                            // only see active ones.
                            if (cheeseObj.isActive()) {
                                cheeseList.add(cheeseObj);
                            }
                        }

                        JSONArray uniqueCatTagArray = GetAllCheeseResp.getJSONArray("uniqueCatTagArray");
                        for (int i = 0, len = uniqueCatTagArray.length(); i < len; i++) {
                            catTagList.add(uniqueCatTagArray.getString(i));
                        }
                        // remove(Object) drops only the first "Uncategorized" entry, so that tag
                        // is kept out of the filter submenu.
                        catTagList.remove("Uncategorized");
                        // String.compareTo orders by character code, so capitals sort before lower
                        // case: "Zesty" comes before "aged".
                        Collections.sort(catTagList, new Comparator<String>() {
                            public int compare(final String o1, final String o2) {
                                return o1.compareTo(o2);
                            }
                        });
                    }
                    return GetAllCheeseRespCode;
                } else {
                    // A reply without a body counts as a network failure.
                    return -2;
                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                return -2;
            }
        }

        /**
         * Runs on the UI thread. It reopens fetching, then turns the status code into the message
         * updateFragmentArray expects.
         */
        @Override
        protected void onPostExecute(@NonNull Integer s) {
            allowGetAllCheese = true;
            String message;
            switch (s) {
                case 1:
                    // Makes onCreateOptionsMenu run again so the filter submenu lists the new
                    // catTagList.
                    MainActivity.this.invalidateOptionsMenu();
                    // An empty message is the success signal for updateFragmentArray.
                    message = "";
                    break;

                case -1:
                    message = MainActivity.this.getString(R.string.try_again_later_txt);
                    break;

                case -2:
                    message = MainActivity.this.getString(R.string.check_net_txt);
                    break;

                // Any other server code, for example 0, reaches the fragments as the text "Error".
                default:
                    message = "Error";
            }
            updateFragmentArray(message);
        }
    }

    /**
     * Marks as saved each loaded cheese whose id appears in the saved-cheese preference.
     */
    private void confSavedCheese() {
        List<Integer> savedCheese = UnitClass.getSavedCheese(savedData);
        if (savedCheese.size() > 0) {
            int index = 0;
            for (Integer cheeseId : savedCheese) {
                int cheeseIndexInCheeseList = getCheeseIndexInCheeseList(cheeseId);
                if (cheeseIndexInCheeseList >= 0) {
                    cheeseList.get(cheeseIndexInCheeseList).setSaved(true);
                } else {
                    List<Integer> cheeseIdList = UnitClass.getSavedCheese(savedData);
                    cheeseIdList.remove(index);
                    savedData.edit().putString(UnitClass.prefSavedCheese, new Gson().toJson(cheeseIdList)).apply();
                }
                index++;
            }
        }
    }

    /**
     * Linear scan that returns the position of the first cheese with the id, or -1 when none
     * matches.
     */
    private int getCheeseIndexInCheeseList(int cheeseId) {
        int index = 0;
        for (Cheese cheese : cheeseList) {
            if (cheeseId == cheese.getId()) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * The argument chooses the action for each CheeseFragment: null only cancels its refresh, ""
     * hands it the new list, and any other text is shown as its error.
     */
    private void updateFragmentArray(String error) {
        if (getSupportFragmentManager().getPrimaryNavigationFragment() == null) {
            return;
        }
        for (Fragment fragment : getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getFragments()) {
            if (fragment instanceof CheeseFragment) {
                if (error == null) {
                    ((CheeseFragment) fragment).cancelRefresh();
                } else if (error.equals("")) {
                    // Cart and promo are checked once for each CheeseFragment found, using the
                    // data just fetched.
                    checkCart();
                    checkPromo();
                    optionsLayout.setVisibility(View.VISIBLE);
                    ((CheeseFragment) fragment).setNewCheeseArray(savedData, cheeseList);
                    // Options come back on only after a successful load; after an error, or with
                    // no navigation fragment, they stay disabled.
                    setOptionsEnabled(true);
                } else {
                    ((CheeseFragment) fragment).setErrorActive(error);
                }
            }
        }
    }

    /**
     * Lets each CheeseFragment redraw its current list without a fetch, used when the activity
     * resumes.
     */
    private void justUpdateAdapter() {
        if (getSupportFragmentManager().getPrimaryNavigationFragment() == null) {
            return;
        }
        for (Fragment fragment : getSupportFragmentManager().getPrimaryNavigationFragment().getChildFragmentManager().getFragments()) {
            if (fragment instanceof CheeseFragment) {
                ((CheeseFragment) fragment).justUpdateAdapter();
            }
        }
    }

    /**
     * Shows the cart button only when the stored order parses and its cart list is not empty. It
     * does nothing when the preferences have not been loaded yet.
     */
    public void checkCart() {
        if (savedData == null) {
            return;
        }
        String orderString = savedData.getString(UnitClass.prefOrderData, null);
        if (orderString == null) {
            viewCartBtn.hide();
        } else {
            try {
                Order order = new Order(new JSONObject(orderString));
                if (order.getCartList().isEmpty()) {
                    viewCartBtn.hide();
                } else {
                    viewCartBtn.show();
                }
            } catch (JSONException e) {
                // A stored order that fails to parse is treated like an empty cart.
                viewCartBtn.hide();
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the promo banner at most once for each pair of promo cheese id and image URL, and
     * remembers that pair in preferences.
     */
    private void checkPromo() {
        // Nothing is shown when the response named no matching cheese or gave an empty image URL.
        if (promoCheese == null || promoCheese.getPromoCheese() == null || promoCheese.getImgUrl().equals("")) {
            return;
        }
        String savedPromo = savedData.getString(UnitClass.prefPromo, null);
        if (savedPromo != null) {
            try {
                PromoCheese savedPromoCheese = new PromoCheese(savedPromo, true);
                // The same cheese with the same image has already been shown, so the banner stays
                // hidden.
                if (savedPromoCheese.getPromoCheese().getId() == promoCheese.getPromoCheese().getId()
                        && savedPromoCheese.getImgUrl().equals(promoCheese.getImgUrl())) {
                    return;
                }
            } catch (JSONException e) {
                // A stored promo that fails to parse is treated as none, so the current promo is
                // saved and shown.
                e.printStackTrace();
            }
        }
        // The promo is recorded before the image loads, so the banner will not reappear for this
        // pair on later fetches even if it is dismissed at once.
        savedData.edit().putString(UnitClass.prefPromo, new Gson().toJson(promoCheese)).apply();

        Glide.with(MainActivity.this)
                .load(promoCheese.getImgUrl())
                .thumbnail(0.1f)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(promoImg);
        promoLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the gate flag and dims the options row to 60% opacity while disabled, also disabling
     * the search view tree and the spinner.
     */
    private void setOptionsEnabled(boolean allowClick) {
        enableOptions = allowClick;
        optionsLayout.setAlpha(enableOptions ? 1 : 0.6f);
        enableSearchView(searchView, enableOptions);
        dropdownView.setEnabled(enableOptions);
    }

    /**
     * Takes 0 to narrow or 1 to widen the search view; repeated calls with the current state
     * return early.
     */
    private void openCollapseSearch(int collapse0Open1) {
        if (openCollapseSearch == collapse0Open1) {
            return;
        }
        openCollapseSearch = collapse0Open1;
        // The weight changes below are made on the existing layout params, and this transition
        // animates the resulting layout change.
        TransitionManager.beginDelayedTransition(optionsLayout);
        ViewGroup.MarginLayoutParams p1 = (ViewGroup.MarginLayoutParams) optionsLayout.getLayoutParams();
        LinearLayout.LayoutParams p2 = (LinearLayout.LayoutParams) searchView.getLayoutParams();
        // Weight 1.2 when open and 0.8 when collapsed; the options-row margin is the same 8 dp
        // either way.
        if (collapse0Open1 == 1) {
            p1.setMargins(dpToPx(8), 0, 0, 0);
            p2.weight = 1.2f;
        } else {
            p1.setMargins(dpToPx(8), 0, 0, 0);
            p2.weight = 0.8f;
        }
    }

    /**
     * Walks the search view and every nested child, setting each one enabled or disabled, with
     * zero padding and 1 dp side margins. Each view's layout params must be MarginLayoutParams for
     * the cast.
     */
    private void enableSearchView(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setPadding(0, 0, 0, 0);
        ViewGroup.MarginLayoutParams m = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        m.setMargins(dpToPx(1), 0, dpToPx(1), 0);
        // Recursion reaches the search view's inner text field, which is styled in the branch
        // below.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                enableSearchView(child, enabled);
            }
        } else if (view instanceof EditText) {
            EditText editText = (EditText) view;
            editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            SpannableString ss = new SpannableString("Search...");
            // The hint is 16 dip while typed text is 15 sp.
            ss.setSpan(new AbsoluteSizeSpan(16, true), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            editText.setHint(ss);
        }
    }

    /**
     * Cancelling the previous toast makes a new message replace it instead of queuing behind it.
     */
    private void showToast(String message) {
        if (toastMain != null) {
            toastMain.cancel();
        }
        toastMain = Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT);
        toastMain.show();
    }

    /**
     * Marks that the list may be stale, for example after a return from the cart or details
     * screens, so onResume refreshes it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        clearFocus();
        updateList = true;
    }

    /**
     * Refreshes the cart button and redraws the list after a pause, without fetching from the
     * server again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (updateList) {
            updateList = false;
            checkCart();
            justUpdateAdapter();
        }
    }

    /**
     * A details screen can return a tag keyword in its result; a non-empty one becomes the current
     * search.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case UnitClass.OPEN_DETAILS_ACTIVITY:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        String cheeseKeyword = data.getStringExtra(UnitClass.intentSearchTagNow);
                        if (cheeseKeyword != null && !cheeseKeyword.equals("")) {
                            scrollToTop(false);
                            // Setting the query fires onQueryTextChange, so the filter runs
                            // through onSearchedEntered only while options are enabled; the list
                            // is scrolled to the top first without animation.
                            searchView.setQuery(cheeseKeyword, true);
                            openCollapseSearch(1);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Back closes an open info page first, then scrolls a scrolled list to the top, and only then
     * leaves the screen.
     */
    @Override
    public void onBackPressed() {
        if (webViewFragment != null && webViewFragment.isVisible()) {
            hideWebViewFragment();
        } else if (fabVisible) {
            scrollToTop(true);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Builds the menu with icon titles and a filter submenu made from catTagList; it runs again
     * after each successful fetch.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // Group dividers exist only from API 28 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            menu.setGroupDividerEnabled(true);
        }
        menu.findItem(R.id.about).setTitle(menuIconWithTextNormal(getDrawable(R.drawable.ic_info_shop), getString(R.string.about)));
        menu.findItem(R.id.contact).setTitle(menuIconWithTextNormal(getDrawable(R.drawable.ic_phone_msg), getString(R.string.contact)));
        menu.findItem(R.id.policy).setTitle(menuIconWithTextNormal(getDrawable(R.drawable.ic_privacy), getString(R.string.privacy_policy)));
        menu.findItem(R.id.ship).setTitle(menuIconWithTextNormal(getDrawable(R.drawable.ic_shipping), getString(R.string.shipping_details)));
        menu.findItem(R.id.faq).setTitle(menuIconWithTextNormal(getDrawable(R.drawable.ic_faq), getString(R.string.faq)));

        SubMenu subMenu = menu.findItem(R.id.filter).getSubMenu();
        // The submenu is cleared on each rebuild so tags from an earlier fetch are not listed
        // twice.
        subMenu.clear();
        int firstGroup = 0;
        if (!catTagList.isEmpty()) {
            // The header uses order 99, one below the first tag, and has its own id so it is
            // handled by the all_cats case.
            subMenu.add(firstGroup, R.id.all_cats, 99, menuIconWithText(getDrawable(R.drawable.ic_info3), "All Hashtags - Scroll to see all"));
            int i = 100; //tag orders start at 100 so order - 100 is the index in catTagList
            for (String tag : catTagList) {
                // Tag items all share id 0, so onOptionsItemSelected tells them apart only by
                // their order.
                subMenu.add(firstGroup, 0, i, "\u2022  " + tag);
                i++;
            }
        }
        return true;
    }

    /**
     * Opens info pages, clears the search, or searches for a chosen tag. While options are
     * disabled every item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (!enableOptions) {
            return super.onOptionsItemSelected(item);
        }
        clearFocus();
        logMessage("item.getOrder(): " + item.getOrder());
        int tagNum = -1;
        switch (item.getItemId()) {
            case R.id.about:
                openWebViewFragment("About Us", getString(R.string.long_info_txt));
                return true;

            case R.id.policy:
                openWebViewFragment("Privacy Policy", getString(R.string.privacy_long_txt));
                return true;

            case R.id.faq:
                openWebViewFragment("Frequently Asked Questions", getString(R.string.faq_long_txt));
                return true;

            case R.id.contact:
                openWebViewFragment("Let's Get In Touch", getString(R.string.contact_long_txt));
                return true;

            case R.id.ship:
                openWebViewFragment("Shipping Details", getString(R.string.shipping_details_long_txt));
                return true;

            case R.id.all_cats:
                searchView.setQuery("", true);
                clearFocus();
                return true;

            // Passed on so the framework opens the filter submenu.
            case R.id.filter:
                return super.onOptionsItemSelected(item);

            default:
                // The third tag has order 102, giving tagNum 2 and catTagList.get(2); items with
                // order below 99 give tagNum below -1 and fall through.
                tagNum = item.getOrder() - 100;
                if (tagNum < -1) {
                    break;
                } else if (tagNum == -1) {
                    searchView.setQuery("", true);
                    return true;
                } else if (tagNum < catTagList.size()) {
                    searchView.setQuery(catTagList.get(tagNum), true);
                    return true;
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a 16 dip title in the dark text colour with the icon drawn over its first character.
     * A null drawable gives back the plain title.
     */
    private CharSequence menuIconWithTextNormal(Drawable r, String title) {
        if (r == null) {
            return title;
        }
        r.setBounds(0, 0, r.getIntrinsicWidth(), r.getIntrinsicHeight());
        //Pad the title so it gets pushed off the icon.
        SpannableString sb = new SpannableString("   " + title);
        sb.setSpan(new AbsoluteSizeSpan(16, true), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(getColor(R.color.txtColorDark)), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The three-space pad lets the icon replace the first space, leaving two spaces between
        // icon and text.
        sb.setSpan(new CenteredImageSpan(r), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    /**
     * Same layout as menuIconWithTextNormal but at 12 dip in the middle text colour, used for the
     * tag submenu header.
     */
    private CharSequence menuIconWithText(Drawable r, String title) {
        if (r == null) {
            return title;
        }
        r.setBounds(0, 0, r.getIntrinsicWidth(), r.getIntrinsicHeight());
        //Pad the title so it gets pushed off the icon.
        SpannableString sb = new SpannableString("   " + title);
        sb.setSpan(new AbsoluteSizeSpan(12, true), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(getColor(R.color.txtColorDarkMiddle)), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The icon is drawn with a standard ImageSpan aligned to the bottom of the line, not the
        // centred span used for the other titles.
        sb.setSpan(new ImageSpan(r, DynamicDrawableSpan.ALIGN_BOTTOM), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

}
