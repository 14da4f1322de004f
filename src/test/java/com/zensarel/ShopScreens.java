package com.zensarel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import com.zensarel.stubs.ShopServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in server on the app's own url setting, serving a copy of the
 * catalogue and its images, and MainActivity launched as the launcher launches it.
 */
abstract class ShopScreens {

    /**
     * Each test gets a fresh folder, so the orders one test writes never reach the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    ShopServer server;
    Path catalogue, orders;

    @Before
    public void copyCatalogue() throws IOException {
        catalogue = temp.getRoot().toPath().resolve("catalogue.json");
        orders = temp.getRoot().toPath().resolve("orders.jsonl");
        // The relative source path resolves against the working directory, so the tests must run
        // from the project folder.
        Files.copy(Paths.get("stubs/server/catalogue.json"), catalogue);
        // The server looks for images beside the catalogue, hence the link. The target is made
        // absolute because a relative one would resolve against the link's own folder.
        Files.createSymbolicLink(catalogue.resolveSibling("images"), Paths.get("stubs/server/images").toAbsolutePath());
        // A later launch: the start-up screen was seen before (StartUpTest covers the first).
        prefs().edit().putBoolean(UnitClass.prefOpenStartUpImg, false).commit();
    }

    @After
    public void stopServer() {
        // This is null in tests that never call startServer. Stopping frees the host and port,
        // which the next test's server binds again.
        if (server != null) {
            server.stop();
        }
    }

    void startServer() throws IOException {
        // The server binds the app's own url setting, so the app's requests reach it unchanged.
        // Only one server can listen there at a time.
        server = new ShopServer(app().getString(R.string.url), catalogue, orders);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return app().getSharedPreferences(UnitClass.APP_DATA, Context.MODE_PRIVATE);
    }

    /** Runs what the main looper has due within this time: frames, animations, delayed posts. */
    static void settle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static MainActivity launchMain() {
        // Uses the package's launch intent, so MainActivity gets the action and category the
        // launcher gives it.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        waitForCatalogue(activity);
        return activity;
    }

    /** Lets the running getAllCheese call finish and its result reach the screen. */
    static void waitForCatalogue(MainActivity activity) {
        waitUntil(() -> activity.allowGetAllCheese);
    }

    /** Idles the main looper while background work (AsyncTask, Glide) runs, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        // Runs at most 1000 rounds of about 10 ms, roughly ten seconds. On time-out it returns
        // without failing, and the caller's next assertion fails instead. Idling runs what
        // background threads posted; the sleep gives them time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Once the condition holds, work posted with a short delay still runs before the test goes
        // on.
        settle(100);
    }

    /** Brie twice and Gouda once from the catalogue's add buttons, then the cart button. */
    CartActivity cartFromCatalogue() throws IOException {
        startServer();
        MainActivity main = launchMain();
        row(main, 1).findViewById(R.id.addToCartBtn).performClick();
        row(main, 1).findViewById(R.id.addToCartBtn).performClick();
        row(main, 0).findViewById(R.id.addToCartBtn).performClick();
        main.findViewById(R.id.viewCartBtn).performClick();
        return startNext(main, CartActivity.class);
    }

    /** Taps the catalogue row at this position and starts the DetailsActivity it asks for. */
    static DetailsActivity openDetails(MainActivity main, int position) {
        row(main, position).findViewById(R.id.openCheeseBtn).performClick();
        // Main starts details for a result. If no start was recorded, this is null and the test
        // fails here.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(DetailsActivity.class, intent).setup().get();
    }

    /** Starts the activity the given one asked for last, as the system would. */
    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.listViewCheese);
    }

    /** The row or cell the catalogue shows at this position. */
    static View row(MainActivity activity, int position) {
        return bound(list(activity), position);
    }

    /** The item view of this position, bound as the RecyclerView binds it. */
    @SuppressWarnings("unchecked")
    static View bound(RecyclerView recyclerView, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = recyclerView.getAdapter();
        // Each call makes a new holder, bound outside the list's layout. Nothing set on one
        // returned view shows on another, and clicks go only through listeners set while binding.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    static List<String> shownNames(MainActivity activity) {
        List<String> names = new ArrayList<>();
        // Counts adapter items, not laid-out children, so rows off screen are named too.
        for (int i = 0; i < list(activity).getAdapter().getItemCount(); i++) {
            names.add(((TextView) row(activity, i).findViewById(R.id.itemNameTxt)).getText().toString());
        }
        return names;
    }
}
