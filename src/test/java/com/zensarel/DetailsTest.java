/*
 * Drives DetailsActivity under Robolectric against the local shop server. Each test starts the
 * server, launches MainActivity and opens a catalogue row's details screen from the intent that
 * row starts. It then clicks views and checks texts, toasts, the cart stored in preferences and
 * the result intents. The first test walks the amount stepper up to its bounds, adds to the cart
 * and uses the buttons that replace the stepper; the second follows a tag back to MainActivity's
 * filtered list.
 */
package com.zensarel;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.Models.Order;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest extends ShopScreens {

    /**
     * Reads a TextView's shown text by id; an id naming any other kind of view fails with a
     * ClassCastException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rowOpensDetailsWhereTheAmountStaysWithinBoundsAndGoesToTheCart() throws Exception {
        // launchMain waits for the catalogue request, so the server must already listen or the
        // rows will not exist.
        startServer();
        MainActivity main = launchMain();
        // Position 1 is the second row, which the assertions below show to be Brie de Meaux.
        DetailsActivity details = openDetails(main, 1);

        assertEquals("Brie de Meaux", text(details, R.id.titleTxt));
        // The description is compared whole, so the blank line between its two paragraphs must
        // match too.
        assertEquals("Soft cow's milk cheese with a bloomy rind.\n\nRipened for six weeks in the cellars of Meaux.",
                text(details, R.id.descTxt));
        assertEquals("1", text(details, R.id.amountNumTxt));
        // At amount 1, price and weight show a single unit.
        assertEquals("¥28.00", text(details, R.id.priceForAmountTxt));
        assertEquals("250g", text(details, R.id.weightForAmountTxt));
        RecyclerView tags = details.findViewById(R.id.catTagsRecyclerView);
        assertEquals(2, tags.getAdapter().getItemCount());
        // bound builds a fresh holder, so this reads the first tag as the adapter renders it, with
        // a leading #.
        assertEquals("#French", ((TextView) bound(tags, 0)).getText().toString());

        // Minus at 1 is refused with a toast and leaves 1, so the lower bound is 1.
        details.findViewById(R.id.minusBtn).performClick();
        assertEquals("The minimum is 1", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(details, R.id.amountNumTxt));
        // 99 clicks take the amount from 1 to exactly 100, the upper bound; the next click is
        // refused.
        for (int i = 0; i < 99; i++) {
            details.findViewById(R.id.plusBtn).performClick();
        }
        assertEquals("100", text(details, R.id.amountNumTxt));
        details.findViewById(R.id.plusBtn).performClick();
        assertEquals("The maximum is 100", ShadowToast.getTextOfLatestToast());
        // 97 clicks bring 100 down to 3.
        for (int i = 0; i < 97; i++) {
            details.findViewById(R.id.minusBtn).performClick();
        }
        // Three units: 3 × ¥28.00 = ¥84.00 and 3 × 250g = 750g.
        assertEquals("¥84.00", text(details, R.id.priceForAmountTxt));
        assertEquals("750g", text(details, R.id.weightForAmountTxt));

        details.findViewById(R.id.addToCartBtn).performClick();
        // Adding writes the cart as JSON to preferences under prefOrderData; it is parsed back
        // into an Order to read the amount.
        Order cart = new Order(new JSONObject(prefs().getString(UnitClass.prefOrderData, null)));
        assertEquals(3, cart.getCartList().get(cart.indexOfCheeseInCart(1)).getAmount());
        // Once added, the amount controls hide and the two buttons take their place.
        assertEquals(View.GONE, details.findViewById(R.id.chooseAmountLayout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.viewCartBtn).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.addMoreBtn).getVisibility());

        details.findViewById(R.id.viewCartBtn).performClick();
        // The cart is started for a result, with cheese id 1 in its extras.
        Intent cartIntent = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(CartActivity.class.getName(), cartIntent.getComponent().getClassName());
        assertEquals(1, cartIntent.getIntExtra(UnitClass.intentCheeseId, -1));
        details.findViewById(R.id.addMoreBtn).performClick();
        assertTrue(details.isFinishing());

        // Opened again, the cheese already in the cart offers the cart instead of the amount.
        DetailsActivity again = openDetails(main, 1);
        assertEquals(View.GONE, again.findViewById(R.id.chooseAmountLayout).getVisibility());
    }

    @Test
    public void tagReturnsToTheCatalogueFilteredByIt() throws Exception {
        startServer();
        MainActivity main = launchMain();
        // Position 4 is Gorgonzola, whose first tag is Italian.
        DetailsActivity details = openDetails(main, 4);
        assertEquals("Gorgonzola", text(details, R.id.titleTxt));

        // Clicking the first tag finishes the screen with RESULT_OK and the tag, without its #,
        // under intentSearchTagNow.
        bound(details.findViewById(R.id.catTagsRecyclerView), 0).performClick();
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        Intent result = shadowOf(details).getResultIntent();
        assertEquals("Italian", result.getStringExtra(UnitClass.intentSearchTagNow));

        // receiveResult hands that result to MainActivity as onActivityResult would; settle then
        // lets the filtering run.
        shadowOf(main).receiveResult(new Intent(main, DetailsActivity.class), Activity.RESULT_OK, result);
        settle(100);
        assertEquals("Italian", ((SearchView) main.findViewById(R.id.searchView)).getQuery().toString());
        // Filtering by Italian leaves exactly these two rows, in this order.
        assertEquals(Arrays.asList("Gorgonzola", "Parmigiano Reggiano"), shownNames(main));
    }
}
