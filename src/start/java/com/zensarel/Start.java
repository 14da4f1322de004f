/*
 * Drives one full run of the app inside Robolectric with native graphics on a fixed 411×860 dp
 * xhdpi screen. The ShopServer is opened first and closed in a finally block, so it is released
 * even when launching, waiting or drawing throws.
 */
package com.zensarel;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zensarel.stubs.ShopServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Paths;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (`mvn test -Dtest=Start`): Robolectric is the host. Starts the stand-in server on the
 * app's url setting, launches MainActivity from its launcher intent, taps the start-up screen's
 * shop button as a first-time user does, lets the catalogue load, writes the screen to
 * target/start-screen.png and prints the rows the list shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h860dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // The url comes from the app's own url string resource, so the requests the app builds
        // reach this server; the catalogue is read from the stubs file and placed orders go to
        // target/orders.jsonl.
        ShopServer server = new ShopServer(RuntimeEnvironment.getApplication().getString(R.string.url),
                Paths.get("stubs/server/catalogue.json"), Paths.get("target/orders.jsonl"));
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // setup() takes the activity through create, start and resume, so its views exist and
            // are laid out before findViewById.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            View shopBtn = activity.findViewById(R.id.shopBtn);
            // If the layout holds no shopBtn, the tap is skipped instead of throwing and the run
            // goes on to the wait.
            if (shopBtn != null) {
                shopBtn.performClick();
            }
            // Up to 1000 rounds of idling the main looper and sleeping 10 ms, so about 10 seconds
            // at most; the loop leaves early once allowGetAllCheese is true, and if it never is,
            // the run still goes on to draw.
            for (int i = 0; i < 1000 && !activity.allowGetAllCheese; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            // idleFor moves the paused looper's clock on by 2 seconds, so delayed posts such as
            // animations run before the screen is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));

            View screen = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; for a window filling the configured
            // screen that is 822×1720 pixels (411×860 dp at density 2).
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen written to target/start-screen.png");

            TextView msgTxt = activity.findViewById(R.id.msgTxt);
            if (activity.findViewById(R.id.loadingView).getVisibility() == View.VISIBLE) {
                System.out.println("The list shows: " + msgTxt.getText());
            }
            RecyclerView list = activity.findViewById(R.id.listViewCheese);
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println(((TextView) row.findViewById(R.id.itemNameTxt)).getText() + "  "
                        + ((TextView) row.findViewById(R.id.itemPriceTxt)).getText() + "  "
                        + (row.findViewById(R.id.itemPriceSaleTxt).getVisibility() == View.VISIBLE
                        ? "sale " + ((TextView) row.findViewById(R.id.itemPriceSaleTxt)).getText() : ""));
            }
        } finally {
            server.stop();
        }
    }
}
