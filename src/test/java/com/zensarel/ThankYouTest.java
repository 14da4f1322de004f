/*
 * Tests ThankYouActivity started with a total of 80.0. Each test builds it through thankYou, which
 * idles until both QR images hold drawables. It then clicks buttons and checks toasts, PNG files
 * under the public Pictures folder, permission requests, the confirm dialog and the intent that
 * returns to MainActivity.
 */
package com.zensarel;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ThankYouTest extends ShopScreens {

    /**
     * Idles until both QR ImageViews have a drawable, so save clicks have an image to write;
     * waitUntil stops after its loop even if they never load.
     */
    private static ThankYouActivity thankYou() {
        Intent intent = new Intent(app(), ThankYouActivity.class).putExtra(UnitClass.intentMoneyTotal, 80.0);
        ThankYouActivity activity = Robolectric.buildActivity(ThankYouActivity.class, intent).setup().get();
        ImageView aliPay = activity.findViewById(R.id.aliPayImg), weChat = activity.findViewById(R.id.weChatImg);
        waitUntil(() -> aliPay.getDrawable() != null && weChat.getDrawable() != null);
        return activity;
    }

    /**
     * Where a saved QR is expected: Pictures/<app name>/<name>.png on external storage.
     */
    private static File saved(String name) {
        return new File(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                app().getString(R.string.app_name)), name + ".png");
    }

    @Test
    public void showsTheTotalAndQrCodesAndSavesEachQrOnceWithThePermission() {
        // Granted before launch, so a save runs at once with no permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ThankYouActivity activity = thankYou();
        // The total shows the double's plain form, 80.0, not two decimals.
        assertEquals("Total: ¥80.0", ((TextView) activity.findViewById(R.id.moneyTxt)).getText().toString());

        activity.findViewById(R.id.aliPayDownloadBtn).performClick();
        assertEquals("Saved in Gallery!", ShadowToast.getTextOfLatestToast());
        // length > 0 checks that bytes were written, not only that the file exists.
        assertTrue(saved("solo_formaggio_alipay").length() > 0);
        // A second save of the same QR toasts instead of writing again.
        activity.findViewById(R.id.aliPayDownloadBtn).performClick();
        assertEquals("Already saved!", ShadowToast.getTextOfLatestToast());
        // Each QR has its own file, so WeChat still saves after AliPay has.
        activity.findViewById(R.id.weChatDownloadBtn).performClick();
        assertEquals("Saved in Gallery!", ShadowToast.getTextOfLatestToast());
        assertTrue(saved("solo_formaggio_wechatpay").exists());
    }

    @Test
    public void downloadAsksForTheStoragePermissionAndARefusalToasts() {
        ThankYouActivity activity = thankYou();
        activity.findViewById(R.id.weChatDownloadBtn).performClick();
        // Without the permission, the click first requests WRITE_EXTERNAL_STORAGE.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The answer is delivered by calling onRequestPermissionsResult directly; a denial toasts
        // and writes nothing.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission is required to save image.\nYou can also take screenshot", ShadowToast.getTextOfLatestToast());
        assertFalse(saved("solo_formaggio_wechatpay").exists());

        // A grant then writes the WeChat QR with no new click.
        activity.onRequestPermissionsResult(0, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(saved("solo_formaggio_wechatpay").exists());
    }

    @Test
    public void alipayWithoutAnAppToastsAndBackOrGoHomeAskThenOpenAFreshMain() {
        ThankYouActivity activity = thankYou();
        // No installed app answers the AliPay intent here, so the activity toasts the error.
        activity.findViewById(R.id.aliPayBtn).performClick();
        assertEquals("Error: You don't have required app for this action", ShadowToast.getTextOfLatestToast());

        // Back opens a dialog; blueItem dismisses it and keeps the activity running.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.blueItem).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.goHomeBtn).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again.isShowing());
        // redItem confirms and starts MainActivity.
        again.findViewById(R.id.redItem).performClick();
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Masking checks that both NEW_TASK and CLEAR_TASK are set while ignoring any other flags.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                home.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }
}
