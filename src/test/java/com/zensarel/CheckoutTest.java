/*
 * Checks the checkout screen for a returning customer whose details are already saved, reached
 * through the catalogue and cart with Brie de Meaux twice and Gouda Aged once. One case places the
 * order and follows it into the orders file, the saved preferences and the thank-you screen. One
 * proves that invalid input stops before any dialog or send, and one stops the server to see the
 * failure dialog. The saved user is Gson JSON under prefUserData, whose keys match what User reads
 * back.
 */
package com.zensarel;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.zensarel.Models.Order;
import com.zensarel.Models.User;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest extends ShopScreens {

    /** A returning customer: the saved user, Brie twice and Gouda once, then checkout from the cart. */
    private CheckoutActivity openCheckout() throws Exception {
        // commit() writes synchronously, so the user is stored before any screen reads it.
        prefs().edit().putString(UnitClass.prefUserData, new Gson().toJson(new User("Ada Rossi", "ada@example.com",
                "555 0101", "Lombardy", "Milan", "Brera", "Via Solferino 1"))).commit();
        CartActivity cart = cartFromCatalogue();
        // The footer sits at position 3, after the header and two cheeses; its checkout button
        // starts the screen that startNext hands back.
        bound((RecyclerView) cart.findViewById(R.id.cartListView), 3).findViewById(R.id.checkoutBtn).performClick();
        return startNext(cart, CheckoutActivity.class);
    }

    private static EditText field(CheckoutActivity checkout, int id) {
        return checkout.findViewById(id);
    }

    @Test
    public void savedUserFillsTheFormAndPlacingTheOrderSendsItAndOpensThankYou() throws Exception {
        CheckoutActivity checkout = openCheckout();
        assertEquals("Ada Rossi", field(checkout, R.id.fullNameET).getText().toString());
        assertEquals("Via Solferino 1", field(checkout, R.id.addressET).getText().toString());
        // ¥80.00 is Brie at 2 × ¥28.00 plus Gouda at ¥24.00; the summary has one row per cart
        // line, titled with the name, two spaces, × and the amount.
        assertEquals("Total: ¥80.00", ((TextView) checkout.findViewById(R.id.yourOrderTotalTxt)).getText().toString());
        LinearLayout rows = checkout.findViewById(R.id.yourOrderLayout);
        assertEquals(2, rows.getChildCount());
        assertEquals("Brie de Meaux  × 2", ((TextView) rows.getChildAt(0).findViewById(R.id.rowNameTxt)).getText().toString());

        // The phone is edited so the checks below can tell form values from the saved ones.
        field(checkout, R.id.phoneET).setText("555 0199");
        field(checkout, R.id.noteET).setText("Ring twice");
        checkout.findViewById(R.id.placeOrderBtn).performClick();
        // peek leaves the started intent in place for getNextStartedActivity further down.
        waitUntil(() -> shadowOf(checkout).peekNextStartedActivity() != null);

        List<String> sent = Files.readAllLines(orders);
        // The server writes one JSON order per line, so one line means one send.
        assertEquals(1, sent.size());
        JSONObject order = new JSONObject(sent.get(0));
        assertEquals("555 0199", order.getJSONObject("user").getString("phone"));
        assertEquals("Ring twice", order.getString("note"));
        assertEquals(2, order.getJSONArray("cartList").length());

        // After success the saved cart is gone, the history holds this order and the saved user
        // carries the new phone.
        assertNull(prefs().getString(UnitClass.prefOrderData, null));
        List<Order> history = UnitClass.createOrderHistory(prefs());
        assertEquals(1, history.size());
        assertEquals("Ada Rossi", history.get(0).getUser().getFullName());
        assertEquals("555 0199", new User(prefs().getString(UnitClass.prefUserData, null)).getPhone());

        Intent thankYou = shadowOf(checkout).getNextStartedActivity();
        assertEquals(ThankYouActivity.class.getName(), thankYou.getComponent().getClassName());
        assertEquals(80.0, thankYou.getDoubleExtra(UnitClass.intentMoneyTotal, 0), 0.001);
        assertTrue((thankYou.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void anEmptyRequiredFieldOrABadMailOnlyToasts() throws Exception {
        CheckoutActivity checkout = openCheckout();
        // A city of only spaces counts as empty; once the city is filled, a mail with no @ is
        // refused with its own toast.
        field(checkout, R.id.cityET).setText("  ");
        checkout.findViewById(R.id.placeOrderBtn).performClick();
        assertEquals("Fill in all required entry fields", ShadowToast.getTextOfLatestToast());

        field(checkout, R.id.cityET).setText("Milan");
        field(checkout, R.id.mailET).setText("ada.example.com");
        checkout.findViewById(R.id.placeOrderBtn).performClick();
        assertEquals("Please enter valid email address", ShadowToast.getTextOfLatestToast());

        // No dialog and no orders file show that both checks stop before sending.
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(Files.exists(orders));
    }

    @Test
    public void failedOrderSaysCheckNetInTheLoadingDialogWhichThenCloses() throws Exception {
        CheckoutActivity checkout = openCheckout();
        // With the server stopped, nothing answers the order request.
        server.stop();
        server = null;
        checkout.findViewById(R.id.placeOrderBtn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View close = dialog.findViewById(R.id.whiteItemTxt);
        // The close button stays hidden while sending, and waitUntil polls until it shows.
        assertEquals(View.GONE, close.getVisibility());
        waitUntil(() -> close.getVisibility() == View.VISIBLE);

        assertEquals(checkout.getString(R.string.check_net_and_try_txt),
                ((TextView) dialog.findViewById(R.id.titleTxt)).getText().toString());
        assertEquals(View.GONE, dialog.findViewById(R.id.loadingView).getVisibility());
        close.performClick();
        assertFalse(dialog.isShowing());
        // After closing, the cart is still saved with its two lines and no thank-you screen was
        // started.
        assertEquals(2, new Order(new JSONObject(prefs().getString(UnitClass.prefOrderData, null))).getCartList().size());
        assertNull(shadowOf(checkout).getNextStartedActivity());
    }
}
