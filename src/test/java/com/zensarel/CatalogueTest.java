/*
 * Checks the main catalogue screen against ShopServer serving the file held in catalogue. Several
 * cases rewrite that file, before or after launch, to provoke a new promo, an inactive cheese or
 * an unparseable reply. Each case launches MainActivity through the shared helpers, reads the
 * shown rows by name and compares them with RELEVANT, the order a fresh load gives. Waits are
 * either fixed settle periods or polling until a condition holds or a load finishes. Reload
 * throttling depends on the activity's startedGettingCheese time, which the throttled cases move
 * back by hand.
 */
package com.zensarel;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zensarel.Models.Cheese;
import com.zensarel.Models.Order;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest extends ShopScreens {

    /**
     * The default order: the one cheese on sale, Gouda Aged, then the others from A to Z; row 0
     * shows its sale badge and row 1 does not.
     */
    private static final List<String> RELEVANT = Arrays.asList("Gouda Aged", "Brie de Meaux", "Camembert",
            "Cheddar", "Gorgonzola", "Parmigiano Reggiano");

    @Test
    public void catalogueListsActiveCheesesOnSaleFirstThenAToZAndEnablesOptions() throws Exception {
        startServer();
        MainActivity activity = launchMain();

        assertEquals(RELEVANT, shownNames(activity));
        // A finished load hides the loading view and shows the pull-to-refresh list and the sort
        // and search options, all enabled.
        assertEquals(View.GONE, activity.findViewById(R.id.loadingView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.refreshListViewCheese).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.optionsLayout).getVisibility());
        assertTrue(activity.findViewById(R.id.dropdownView).isEnabled());
        assertTrue(activity.findViewById(R.id.searchView).isEnabled());
        View sale = row(activity, 0);
        // The sale row keeps the ¥32.00 list price beside the ¥24.00 sale price.
        assertEquals("¥32.00", ((TextView) sale.findViewById(R.id.itemPriceTxt)).getText().toString());
        assertEquals("¥24.00", ((TextView) sale.findViewById(R.id.itemPriceSaleTxt)).getText().toString());
        assertEquals(View.VISIBLE, sale.findViewById(R.id.itemSaleImg).getVisibility());
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.itemSaleImg).getVisibility());
    }

    @Test
    public void dropdownSortsLatestLowestAndHighestPriceFirstThenRelevantAgain() throws Exception {
        startServer();
        MainActivity activity = launchMain();
        Spinner dropdown = activity.findViewById(R.id.dropdownView);

        // Spinner positions are 1 for latest, 2 for lowest price, 3 for highest price and 0 for
        // relevant; settle(100) lets the selection callback and the rebind run before the names
        // are read.
        dropdown.setSelection(1);
        settle(100);
        assertEquals(Arrays.asList("Gouda Aged", "Brie de Meaux", "Camembert", "Gorgonzola",
                "Parmigiano Reggiano", "Cheddar"), shownNames(activity));
        dropdown.setSelection(2);
        settle(100);
        assertEquals(Arrays.asList("Camembert", "Cheddar", "Gouda Aged", "Gorgonzola", "Brie de Meaux",
                "Parmigiano Reggiano"), shownNames(activity));
        dropdown.setSelection(3);
        settle(100);
        // Highest price is exactly the lowest-price order reversed.
        assertEquals(Arrays.asList("Parmigiano Reggiano", "Brie de Meaux", "Gorgonzola", "Gouda Aged",
                "Cheddar", "Camembert"), shownNames(activity));
        dropdown.setSelection(0);
        settle(100);
        // Going back to position 0 restores RELEVANT, so sorting keeps the catalogue's default
        // order available.
        assertEquals(RELEVANT, shownNames(activity));
    }

    @Test
    public void searchFiltersByNameAndOtherFieldsWithNameMatchesFirst() throws Exception {
        startServer();
        MainActivity activity = launchMain();
        SearchView searchView = activity.findViewById(R.id.searchView);

        // With submit false, the list filters on the text change alone.
        searchView.setQuery("brie", false);
        settle(100);
        // Camembert matches only through its description.
        assertEquals(Arrays.asList("Brie de Meaux", "Camembert"), shownNames(activity));

        // Under a price sort the matches keep that order.
        ((Spinner) activity.findViewById(R.id.dropdownView)).setSelection(2);
        settle(100);
        searchView.setQuery("soft", false);
        settle(100);
        // Under lowest price the soft cheeses keep that order: Camembert (1st), Gorgonzola (4th),
        // Brie de Meaux (5th).
        assertEquals(Arrays.asList("Camembert", "Gorgonzola", "Brie de Meaux"), shownNames(activity));

        searchView.setQuery("", false);
        settle(100);
        // Only the count is checked, because the lowest-price sort from above still applies.
        assertEquals(6, shownNames(activity).size());
    }

    @Test
    @Config(qualifiers = "h320dp")
    public void toggleSwapsListRowsAndGridCellsAndKeepsThePlace() throws Exception {
        startServer();
        MainActivity activity = launchMain();
        RecyclerView list = list(activity);
        list.scrollBy(0, 300);
        settle(100);
        // place is the first visible row before the toggle; the grid must still show it, yet must
        // not have jumped back to the top.
        int place = ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition();
        assertTrue(place > 1);

        // Tapping the list icon switches to the grid: that icon hides, the grid icon shows and the
        // layout manager becomes a GridLayoutManager.
        activity.findViewById(R.id.listItemImg).performClick();
        settle(100);
        assertEquals(View.GONE, activity.findViewById(R.id.listItemImg).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.gridItemImg).getVisibility());
        GridLayoutManager grid = (GridLayoutManager) list.getLayoutManager();
        assertTrue(grid.findFirstVisibleItemPosition() <= place && place <= grid.findLastVisibleItemPosition());
        assertTrue(grid.findFirstVisibleItemPosition() > 0);
        // Grid cells carry addToCartTxt and list rows carry openCheeseBtn, which tells which
        // layout is bound.
        assertTrue(row(activity, 0).findViewById(R.id.addToCartTxt) != null);
        // The cell draws the picture that the server serves, not the placeholder.
        int served = BitmapFactory.decodeFile("stubs/server/images/cheese.png").getPixel(0, 0);
        ImageView cellImg = list.getChildAt(0).findViewById(R.id.itemImg);
        BooleanSupplier showsServed = () -> cellImg.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) cellImg.getDrawable()).getBitmap().getPixel(0, 0) == served;
        waitUntil(showsServed);
        assertTrue(showsServed.getAsBoolean());

        activity.findViewById(R.id.gridItemImg).performClick();
        settle(100);
        // GridLayoutManager extends LinearLayoutManager, so the check is that the manager is no
        // longer the grid subclass.
        assertFalse(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.listItemImg).getVisibility());
        assertTrue(row(activity, 0).findViewById(R.id.openCheeseBtn) != null);
    }

    @Test
    public void hashtagMenuListsSortedServerTagsAndFiltersThroughTheSearchBox() throws Exception {
        startServer();
        MainActivity activity = launchMain();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        SubMenu tags = menu.findItem(R.id.filter).getSubMenu();

        // Item 0 is All Hashtags; each server tag follows in A-to-Z order, titled with a bullet
        // and two spaces.
        assertTrue(tags.getItem(0).getTitle().toString().contains("All Hashtags"));
        String[] expected = {"Blue", "Dutch", "French", "Hard", "Italian", "Soft"};
        assertEquals(expected.length + 1, tags.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals("\u2022  " + expected[i], tags.getItem(i + 1).getTitle().toString());
        }

        // Item 5 is expected[4], Italian; choosing it writes the tag into the search box, which
        // filters to Gorgonzola and Parmigiano Reggiano.
        activity.onOptionsItemSelected(tags.getItem(5));
        settle(100);
        SearchView searchView = activity.findViewById(R.id.searchView);
        assertEquals("Italian", searchView.getQuery().toString());
        assertEquals(Arrays.asList("Gorgonzola", "Parmigiano Reggiano"), shownNames(activity));

        // Item 0 clears the query and brings back the full list in RELEVANT order.
        activity.onOptionsItemSelected(tags.getItem(0));
        settle(100);
        assertEquals("", searchView.getQuery().toString());
        assertEquals(RELEVANT, shownNames(activity));
    }

    @Test
    public void infoPagesOpenFromTheMenuAndCloseByBackOrTheirButtons() throws Exception {
        startServer();
        MainActivity activity = launchMain();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // items, titles and texts are parallel arrays: index i names a menu item, the title its
        // page shows and the string resource its text comes from.
        int[] items = {R.id.about, R.id.contact, R.id.policy, R.id.ship, R.id.faq};
        String[] titles = {"About Us", "Let's Get In Touch", "Privacy Policy", "Shipping Details",
                "Frequently Asked Questions"};
        int[] texts = {R.string.long_info_txt, R.string.contact_long_txt, R.string.privacy_long_txt,
                R.string.shipping_details_long_txt, R.string.faq_long_txt};
        View help = activity.findViewById(R.id.mainFragmentHelpLayout);
        for (int i = 0; i < items.length; i++) {
            activity.onOptionsItemSelected(menu.findItem(items[i]));
            settle(100);
            assertEquals(View.VISIBLE, help.getVisibility());
            assertEquals(titles[i], ((TextView) help.findViewById(R.id.itemTitleTxt)).getText().toString());
            String shown = ((TextView) help.findViewById(R.id.itemDescTxt)).getText().toString();
            // Longer than 20 characters and with no <b> or <br> left in it, the text is shown
            // rendered rather than as raw markup; its first 10 characters must still occur in the
            // resource.
            assertTrue(shown.length() > 20 && !shown.contains("<b>") && !shown.contains("<br>"));
            assertTrue(activity.getString(texts[i]).contains(shown.substring(0, 10)));

            // i % 3 rotates the way out: About and Shipping (0, 3) close by back press, Contact
            // and FAQ (1, 4) by backBtn, and Privacy (2) by startShoppingBtn; settle(400) lets the
            // close finish.
            if (i % 3 == 0) {
                activity.onBackPressed();
            } else {
                help.findViewById(i % 3 == 1 ? R.id.backBtn : R.id.startShoppingBtn).performClick();
            }
            settle(400);
            assertEquals(View.GONE, help.getVisibility());
        }
    }

    @Test
    public void promoShowsOncePerDistinctPromoOpensDetailsAndDismisses() throws Exception {
        startServer();
        MainActivity activity = launchMain();
        View promo = activity.findViewById(R.id.promoLayout);
        assertEquals(View.VISIBLE, promo.getVisibility());

        activity.findViewById(R.id.checkOutPromoBtn).performClick();
        // The promo button starts DetailsActivity with the cheese as JSON in intentExtraCheese; id
        // 3 is the catalogue's promoCheeseId.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(3, new Cheese(details.getStringExtra(UnitClass.intentExtraCheese)).getId());
        settle(200);
        assertEquals(View.GONE, promo.getVisibility());

        // A second launch with the same promo id keeps the promo hidden, so a promo shows once.
        assertEquals(View.GONE, launchMain().findViewById(R.id.promoLayout).getVisibility());

        // Rewriting promoCheeseId from 3 to 6 makes a new promo, which shows again and hides on
        // dismiss without any wait. replace needs the exact text with one space after the colon,
        // or it changes nothing.
        Files.writeString(catalogue, Files.readString(catalogue).replace("\"promoCheeseId\": 3", "\"promoCheeseId\": 6"));
        MainActivity third = launchMain();
        View newPromo = third.findViewById(R.id.promoLayout);
        assertEquals(View.VISIBLE, newPromo.getVisibility());
        third.findViewById(R.id.dismissPromoBtn).performClick();
        assertEquals(View.GONE, newPromo.getVisibility());
    }

    @Test
    public void scrollingDownShowsScrollToTopAndItOrBackReturnsToTheTop() throws Exception {
        startServer();
        MainActivity activity = launchMain();
        RecyclerView list = list(activity);
        View button = activity.findViewById(R.id.scrollToTopBtn);

        // Round 0 returns by the button and round 1 by back press. A 500-pixel scroll shows the
        // button and hides the logo, and settle(2000) leaves time for the scroll back.
        for (int round = 0; round < 2; round++) {
            list.scrollBy(0, 500);
            settle(100);
            assertEquals(View.VISIBLE, button.getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.logoImg).getVisibility());

            if (round == 0) {
                button.performClick();
            } else {
                activity.onBackPressed();
            }
            settle(2000);
            assertEquals(0, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
            assertEquals(View.GONE, button.getVisibility());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.logoImg).getVisibility());
            // Back press while scrolled down returns to the top instead of leaving the screen.
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void addButtonsPutOneInTheCartShowTheAmountAndTheCartButton() throws Exception {
        startServer();
        MainActivity activity = launchMain();
        assertEquals(View.GONE, activity.findViewById(R.id.viewCartBtn).getVisibility());

        // Two taps on row 1, Brie de Meaux with id 1, show 2 on its button, and the view-cart
        // button appears once the cart holds something.
        row(activity, 1).findViewById(R.id.addToCartBtn).performClick();
        row(activity, 1).findViewById(R.id.addToCartBtn).performClick();
        settle(500);
        assertEquals("2", ((TextView) row(activity, 1).findViewById(R.id.addToCartBtn)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewCartBtn).getVisibility());

        activity.findViewById(R.id.listItemImg).performClick();
        settle(100);
        // In the grid, row 0 is the cheese with id 2; one tap shows 1 in its addToCartTxt.
        row(activity, 0).findViewById(R.id.addToCartBtn).performClick();
        assertEquals("1", ((TextView) row(activity, 0).findViewById(R.id.addToCartTxt)).getText().toString());

        Order cart = new Order(new JSONObject(prefs().getString(UnitClass.prefOrderData, null)));
        assertEquals(2, cart.getCartList().size());
        // Both layouts write the same saved order: two lines, id 1 twice and id 2 once.
        assertEquals(2, cart.getCartList().get(cart.indexOfCheeseInCart(1)).getAmount());
        assertEquals(1, cart.getCartList().get(cart.indexOfCheeseInCart(2)).getAmount());
    }

    @Test
    public void serverCodeMinusOneShowsTryAgainLaterWithTheRetryButton() throws Exception {
        // Text that is not a catalogue gives the try-again-later message and the retry button,
        // with the list hidden.
        Files.writeString(catalogue, "not a catalogue");
        startServer();
        MainActivity activity = launchMain();

        assertEquals(activity.getString(R.string.try_again_later_txt), ((TextView) activity.findViewById(R.id.msgTxt)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blueBtn).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.refreshListViewCheese).getVisibility());
    }

    @Test
    public void noAnswerShowsCheckNetAndTheRetryButtonLoadsAgain() throws Exception {
        // No server is started, so the first load gets no answer and shows check_net with a
        // try-again retry button.
        MainActivity activity = launchMain();
        TextView msgTxt = activity.findViewById(R.id.msgTxt);
        assertEquals(activity.getString(R.string.check_net_txt), msgTxt.getText().toString());
        View retry = activity.findViewById(R.id.blueBtn);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(activity.getString(R.string.try_again_txt), ((TextView) retry).getText().toString());

        startServer();
        // The throttle reads the wall clock, which Robolectric does not advance: move the last fetch back.
        activity.startedGettingCheese -= 6000;
        // With the server now up and the last fetch 6 seconds back, the retry fetches and fills
        // the list.
        retry.performClick();
        waitForCatalogue(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.loadingView).getVisibility());
        assertEquals(RELEVANT, shownNames(activity));
    }

    @Test
    public void pullToRefreshLoadsAgainOnlyAfterItsThrottle() throws Exception {
        startServer();
        MainActivity activity = launchMain();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshListViewCheese);
        // Cheddar is marked inactive in the file after the first load; replace needs that exact
        // text, or the later counts fail.
        Files.writeString(catalogue, Files.readString(catalogue).replace("\"name\": \"Cheddar\", \"active\": 1",
                "\"name\": \"Cheddar\", \"active\": 0"));

        // Setting the spinner on first proves the handler clears it even when it does not fetch.
        refresh.setRefreshing(true);
        pullToRefresh(activity);
        waitForCatalogue(activity);
        assertFalse(refresh.isRefreshing());
        // This pull comes right after launch, inside the throttle, so Cheddar is still listed.
        assertEquals(RELEVANT, shownNames(activity));

        activity.startedGettingCheese -= 16000;
        pullToRefresh(activity);
        waitForCatalogue(activity);
        assertFalse(shownNames(activity).contains("Cheddar"));
        // After the last fetch is moved 16 seconds back, the pull fetches again and Cheddar drops
        // out, leaving five rows.
        assertEquals(5, shownNames(activity).size());
    }

    @Test
    public void reloadAfterASearchShowsEveryActiveCheeseInTheListAndTheGrid() throws Exception {
        startServer();
        MainActivity activity = launchMain();
        SearchView searchView = activity.findViewById(R.id.searchView);
        searchView.setQuery("gouda", false);
        settle(100);
        assertEquals(Arrays.asList("Gouda Aged"), shownNames(activity));

        activity.startedGettingCheese -= 16000;
        pullToRefresh(activity);
        waitForCatalogue(activity);
        // A reload clears the search text, so all six active cheeses show, and all six stay after
        // switching to the grid.
        assertEquals("", searchView.getQuery().toString());
        assertEquals(RELEVANT, shownNames(activity));

        activity.findViewById(R.id.listItemImg).performClick();
        settle(100);
        assertEquals(RELEVANT, shownNames(activity));
    }

    /** Pulls the list down: the refresh layout's listener runs as on a user's swipe. */
    private static void pullToRefresh(MainActivity activity) throws ReflectiveOperationException {
        SwipeRefreshLayout refresh = activity.findViewById(R.id.refreshListViewCheese);
        // mListener is private to SwipeRefreshLayout and is read by reflection; a library that
        // names it otherwise makes getDeclaredField throw NoSuchFieldException.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }
}
