/*
 * Exercises the cart screen reached through the catalogue, using the shared ShopScreens helpers to
 * get there and to wait. Each check reads both what the list shows and the order saved in shared
 * preferences, which proves that a change made in the dialog is stored at once and not only
 * redrawn. The list is a header row, one row per cheese, then a footer with the total and the
 * checkout and add-more buttons, so footer positions move up as cheeses are removed.
 */
package com.zensarel;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.Models.Order;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CartTest extends ShopScreens {

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Parses the order saved under prefOrderData anew on each call, so it reflects writes the
     * dialog made an instant before.
     */
    private static Order savedCart() throws Exception {
        return new Order(new JSONObject(prefs().getString(UnitClass.prefOrderData, null)));
    }

    @Test
    public void cartListsTheOrderAndTheChangeDialogSavesAtOnce() throws Exception {
        CartActivity cart = cartFromCatalogue();
        RecyclerView list = cart.findViewById(R.id.cartListView);
        // Two cheeses plus header and footer make four items; Brie is 2 × ¥28.00 = ¥56.00, and the
        // ¥80.00 total leaves ¥24.00 for Gouda.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(cart.getString(R.string.tap_product_to_open_options), text(bound(list, 0), R.id.descCartTxt));
        View brie = bound(list, 1);
        assertEquals("Brie de Meaux", text(brie, R.id.nameItemTxt));
        assertEquals("¥28.00", text(brie, R.id.priceItemTxt));
        assertEquals("2", text(brie, R.id.quantityItemTxt));
        assertEquals("¥56.00", text(brie, R.id.subtotalItemTxt));
        assertEquals("Total: ¥80.00", text(bound(list, 3), R.id.totalCartTxt));

        brie.findViewById(R.id.bgItem).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Brie de Meaux", text(dialog.findViewById(android.R.id.content), R.id.titleTxt));
        dialog.findViewById(R.id.plusBtn).performClick();
        assertEquals("3", text(dialog.findViewById(android.R.id.content), R.id.amountNumTxt));
        assertEquals(3, savedCart().getCartList().get(0).getAmount());
        dialog.findViewById(R.id.minusBtn).performClick();
        // From 3, the first two taps give 2 and then 1; the third would go below 1, so it only
        // toasts and the saved amount stays 1.
        dialog.findViewById(R.id.minusBtn).performClick();
        dialog.findViewById(R.id.minusBtn).performClick();
        assertEquals("The minimum is 1", ShadowToast.getTextOfLatestToast());
        assertEquals(1, savedCart().getCartList().get(0).getAmount());
        dialog.findViewById(R.id.blueItem).performClick();
        assertFalse(dialog.isShowing());
        // With Brie at 1 the total is ¥28.00 + ¥24.00 = ¥52.00; settle lets the list rebind after
        // the dialog closes.
        settle(200);
        assertEquals("Total: ¥52.00", text(bound(list, 3), R.id.totalCartTxt));

        bound(list, 2).findViewById(R.id.bgItem).performClick();
        Dialog gouda = ShadowDialog.getLatestDialog();
        assertEquals("Gouda Aged", text(gouda.findViewById(android.R.id.content), R.id.titleTxt));
        // Removing Gouda leaves one saved line at once, and after the rebind the list holds
        // header, Brie and footer: three items.
        gouda.findViewById(R.id.redItem).performClick();
        assertFalse(gouda.isShowing());
        assertEquals(1, savedCart().getCartList().size());
        settle(200);
        assertEquals(3, list.getAdapter().getItemCount());

        bound(list, 1).findViewById(R.id.bgItem).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancelBtn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        settle(200);

        // With one cheese left, the footer sits at position 2.
        bound(list, 2).findViewById(R.id.checkoutBtn).performClick();
        assertEquals(CheckoutActivity.class.getName(), shadowOf(cart).getNextStartedActivity().getComponent().getClassName());
        bound(list, 2).findViewById(R.id.addMoreBtn).performClick();
        assertTrue(cart.isFinishing());
    }

    @Test
    public void checkoutOfAnEmptiedCartOnlyToasts() throws Exception {
        CartActivity cart = cartFromCatalogue();
        RecyclerView list = cart.findViewById(R.id.cartListView);
        for (int i = 0; i < 2; i++) {
            // Each pass removes whichever cheese is now at position 1, so two passes empty a
            // two-cheese cart.
            bound(list, 1).findViewById(R.id.bgItem).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.redItem).performClick();
            settle(200);
        }
        assertEquals(cart.getString(R.string.cart_is_empty), text(bound(list, 0), R.id.descCartTxt));
        // Once empty, the footer moves up to position 1 and totals ¥0.00.
        assertEquals("Total: ¥0.00", text(bound(list, 1), R.id.totalCartTxt));

        bound(list, 1).findViewById(R.id.checkoutBtn).performClick();
        assertEquals("Cart is empty", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void cartOpenedFromDetailsScrollsToAndMarksThatCheese() throws Exception {
        startServer();
        MainActivity main = launchMain();
        // Adding from the bottom row up reverses the list order in the cart: Parmigiano Reggiano,
        // Gorgonzola, Cheddar, Camembert, Brie de Meaux, Gouda Aged.
        for (int position = 5; position >= 0; position--) {
            row(main, position).findViewById(R.id.addToCartBtn).performClick();
        }
        DetailsActivity details = openDetails(main, 1);
        details.findViewById(R.id.viewCartBtn).performClick();
        // The cart is built from the intent the details screen started for a result, so it
        // receives whatever extras that screen passed.
        Activity cart = org.robolectric.Robolectric.buildActivity(CartActivity.class,
                shadowOf(details).getNextStartedActivityForResult().intent).setup().get();
        settle(50);

        RecyclerView list = cart.findViewById(R.id.cartListView);
        // Brie (id 1) went in fifth: it is row 5, after the header.
        View marked = list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.bgItem);
        assertEquals(R.drawable.bg_color_bg, shadowOf(marked.getBackground()).getCreatedFromResId());
        // Row 4, Camembert, keeps the plain ripple background, so only the cheese the details
        // screen showed is marked.
        View other = list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.bgItem);
        assertEquals(R.drawable.bg_ripple_bg, shadowOf(other.getBackground()).getCreatedFromResId());
    }
}
