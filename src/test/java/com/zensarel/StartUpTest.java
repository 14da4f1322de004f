/*
 * Checks the first-run screen. With preferences cleared, MainActivity shows the help layout and
 * the start-up fragment. The shop button removes both and lets the catalogue load, and a second
 * launch, reading the stored flag, shows neither.
 */
package com.zensarel;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest extends ShopScreens {

    @Test
    public void firstLaunchShowsStartUpScreenUntilShopButtonAndLaterLaunchesDoNot() {
        // Clearing undoes the flag that ShopScreens sets before every test, so this launch counts
        // as the first.
        prefs().edit().clear().commit();
        MainActivity first = launchMain();
        View help = first.findViewById(R.id.mainFragmentHelpLayout);
        assertEquals(View.VISIBLE, help.getVisibility());
        assertNotNull(first.getSupportFragmentManager().findFragmentByTag("startUpHomeFragment"));

        first.findViewById(R.id.shopBtn).performClick();
        ShopScreens.waitForCatalogue(first);
        assertEquals(View.GONE, help.getVisibility());
        assertNull(first.getSupportFragmentManager().findFragmentByTag("startUpHomeFragment"));

        // The second launch shares the same preferences, which the shop button has just updated.
        MainActivity second = launchMain();
        assertEquals(View.GONE, second.findViewById(R.id.mainFragmentHelpLayout).getVisibility());
        assertNull(second.getSupportFragmentManager().findFragmentByTag("startUpHomeFragment"));
    }
}
