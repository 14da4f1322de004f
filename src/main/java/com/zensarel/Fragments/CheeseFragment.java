/*
 * Shows the cheese list in a RecyclerView, with a loading panel, a message and a retry button that
 * replace the list while data is missing or has failed. MainActivity drives it both ways. The
 * fragment asks for data through getAllCheese, passing a different value for the first load,
 * pull-to-refresh and retry. The host pushes results back through setNewCheeseArray or
 * setErrorActive. Sorting, searching, the saved-only filter and the list/grid switch are handed to
 * the CheeseListView adapter. A scroll listener and two flags keep the host's scroll-to-top button
 * and app bar in step with programmatic scrolls to the top.
 */
package com.zensarel.Fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zensarel.Adapters.CheeseListView;
import com.zensarel.CustomClasses.CustomAppBarLayout;
import com.zensarel.MainActivity;
import com.zensarel.Models.Cheese;
import com.zensarel.R;
import com.zensarel.UnitClass;

import java.util.List;

public class CheeseFragment extends Fragment {

    TextView blueBtn, msgTxt;
    RecyclerView recyclerView;
    CheeseListView cheeseListAdapter;
    MainActivity mainActivity;
    SwipeRefreshLayout refreshListViewCheese;
    ScrollView loadingView;

    //btnFunction BTN_NOTHING: do nothing    BTN_NO_DATA: list is empty, blueBtn hidden    BTN_ERROR: getAllCheese when clicking blueBtn
    int btnFunction = UnitClass.BTN_NOTHING;

    int recyclerViewDY = 0;

    //EnableOnScrollListener is for changing the scrollToTopBtn visibility based on scroll position
    boolean enableOnScrollListener = true;

    //EnableScrollToTop blocks repeated scrollToTop calls until the list is back at the top.
    int enableScrollToTop = 1;

    /**
     * The framework re-creates fragments through this no-argument constructor.
     */
    public CheeseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cheese, container, false);

        loadingView = view.findViewById(R.id.loadingView);
        msgTxt = view.findViewById(R.id.msgTxt);
        blueBtn = view.findViewById(R.id.blueBtn);

        recyclerView = view.findViewById(R.id.listViewCheese);
        refreshListViewCheese = view.findViewById(R.id.refreshListViewCheese);
        // The list starts hidden, with the loading panel and message showing, until
        // setNewCheeseArray or setErrorActive changes the views.
        refreshListViewCheese.setVisibility(View.GONE);

        blueBtn.setVisibility(View.GONE);
        msgTxt.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);

        // Under any other host, no adapter is made and no load starts; the adapter-based methods
        // below then return early.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();

            //******** Which ever method will display by default must implement it initially ********
            cheeseListAdapter = new CheeseListView(mainActivity, true);
            // The second argument matches toggleListGrid's showList, so the adapter starts in list
            // mode.
            recyclerView.setAdapter(cheeseListAdapter);
            //**************************************************************************************

            mainActivity.getAllCheese(20000L);
        }

        refreshListViewCheese.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh passes 15000L, where the first load passes 20000L and the retry
                // button passes 5000L.
                if (mainActivity != null)
                    mainActivity.getAllCheese(15000L);
            }
        });
        blueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only BTN_ERROR, set by setErrorActive, retries; the other modes ignore the click.
                switch (btnFunction) {
                    case UnitClass.BTN_ERROR:
                        if (mainActivity != null)
                            mainActivity.getAllCheese(5000L);
                        break;
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                recyclerViewDY = dy;
                if (enableOnScrollListener) {
                    // GridLayoutManager extends LinearLayoutManager, so the second branch would
                    // also match a grid. Grids are taken first by the same logic.
                    if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                        if (mainActivity != null) {
                            // For example, with item 3 first visible the button is shown; with
                            // item 0 first visible it is hidden.
                            if (layoutManager.findFirstVisibleItemPosition() > 0)
                                mainActivity.setScrollToTopVisible(true, true);
                            else mainActivity.setScrollToTopVisible(false, true);
                        }
                    } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (mainActivity != null) {
                            if (layoutManager.findFirstVisibleItemPosition() > 0)
                                mainActivity.setScrollToTopVisible(true, true);
                            else mainActivity.setScrollToTopVisible(false, true);
                        }
                    }
                } else {
                    // A scrollToTop run has cleared enableOnScrollListener, so button updates
                    // pause. Once item 0 is the first visible item, both flags are re-armed and
                    // the app bar is expanded.
                    if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                        if (layoutManager.findFirstVisibleItemPosition() == 0) {
                            enableScrollToTop = 1;
                            enableOnScrollListener = true;
                            mainActivity.setAppBarExpanded();
                        }
                    } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                        if (layoutManager.findFirstVisibleItemPosition() == 0) {
                            enableScrollToTop = 1;
                            enableOnScrollListener = true;
                            mainActivity.setAppBarExpanded();
                        }
                    }

                }
            }
        });


        return view;
    }

    /**
     * Returns 0 when no layout manager is set or it is of another type.
     */
    private int getListViewPosition() {
        int pos = 0;

        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            pos = layoutManager.findFirstVisibleItemPosition();
        } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            pos = layoutManager.findFirstVisibleItemPosition();
        }

        return pos;
    }

    /**
     * Looks up the host again if it is still unknown, and returns without change if there is none.
     * A new adapter is built because its row style depends on showList. It is refilled with the
     * given data, sort and search, and then the list scrolls back to the saved item. For example,
     * item 12 at the top of the list stays near the top of the 2-column grid.
     */
    public void toggleListGrid(SharedPreferences appSharedPref, boolean showList, List<Cheese> list, int sortFunction, String searchedTitle) {
        if (mainActivity == null) {
            if (getActivity() instanceof MainActivity)
                mainActivity = (MainActivity) getActivity();
            if (mainActivity == null)
                return;
        }

        int visibleItemPosition;
        if (showList) {
            // The position must be read before the old layout manager is replaced, because a new
            // manager has no scroll position yet.
            visibleItemPosition = getListViewPosition();
            recyclerView.setLayoutManager(new LinearLayoutManager(mainActivity));
        } else {
            visibleItemPosition = getListViewPosition();
            recyclerView.setLayoutManager(new GridLayoutManager(mainActivity, 2));
        }
        cheeseListAdapter = new CheeseListView(mainActivity, showList);
        recyclerView.setAdapter(cheeseListAdapter);

        cheeseListAdapter.updateAdapter(appSharedPref, list, sortFunction, searchedTitle);
        recyclerView.scrollToPosition(visibleItemPosition);
    }

    /**
     * Re-sorts the adapter's existing data without replacing it. Does nothing before an adapter
     * exists.
     */
    public void justUpdateAdapter() {
        if (cheeseListAdapter == null)
            return;

        cheeseListAdapter.updateOrder(true);
    }

    public void scrollToTop(boolean smoothScroll) {
        // The guard lets only one scroll to the top run at a time. Both flags stay cleared until
        // the scroll listener sees item 0 first visible and re-arms them.
        if (recyclerView != null && enableScrollToTop == 1) {
            enableScrollToTop = 0;
            enableOnScrollListener = false;

            // The button is hidden at once. Its hide is animated only if smoothScroll is set and
            // the app bar is not collapsed.
            mainActivity.setScrollToTopVisible(false, (smoothScroll && (mainActivity.getAppBarState() != CustomAppBarLayout.COLLAPSED)));

            recyclerView.smoothScrollToPosition(0);
        }
    }

    /**
     * Like onSearchedEntered and onSortList, this changes the adapter's content and then scrolls
     * to the top, so the new results start from the first item.
     */
    public void showOnlySaved() {
        if (cheeseListAdapter == null)
            return;

        cheeseListAdapter.showOnlySaved();
        scrollToTop(true);
    }

    public void onSearchedEntered(String s) {
        if (cheeseListAdapter == null)
            return;

        cheeseListAdapter.onSearchedEntered(s);
        scrollToTop(true);
    }

    public void onSortList(int sortFunction) {
        if (cheeseListAdapter == null)
            return;

        cheeseListAdapter.onSortList(sortFunction);
        scrollToTop(true);
    }

    public void setNewCheeseArray(SharedPreferences appSharedPref, List<Cheese> list) {
        // An empty list shows the loading view with no retry button, and BTN_NO_DATA disables the
        // button.
        if (list.size() == 0) {
            btnFunction = UnitClass.BTN_NO_DATA;
            refreshListViewCheese.setVisibility(View.GONE);
            blueBtn.setVisibility(View.GONE);
            msgTxt.setText(R.string.loading_cheese_txt);
            msgTxt.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.VISIBLE);
        } else {
            // A list with items clears any error mode and shows the list in place of the loading
            // panel.
            btnFunction = UnitClass.BTN_NOTHING;
            loadingView.setVisibility(View.GONE);
            refreshListViewCheese.setVisibility(View.VISIBLE);
        }

        // The adapter is refilled with relevance sort and an empty search, which resets any
        // earlier sort or search.
        if (cheeseListAdapter != null)
            cheeseListAdapter.updateAdapter(appSharedPref, list, UnitClass.SORT_RELEVANT, "");

        // Stops the spinner that a pull-to-refresh started.
        if (refreshListViewCheese != null)
            refreshListViewCheese.setRefreshing(false);
    }


    /**
     * Stops the refresh spinner without touching the data or which views are visible.
     */
    public void cancelRefresh() {
        if (refreshListViewCheese != null)
            refreshListViewCheese.setRefreshing(false);
    }

    /**
     * Hides the list and shows the panel with msg and a retry button. BTN_ERROR makes a tap on the
     * button call getAllCheese again.
     */
    public void setErrorActive(String msg) {
        btnFunction = UnitClass.BTN_ERROR;
        refreshListViewCheese.setVisibility(View.GONE);
        blueBtn.setVisibility(View.VISIBLE);
        msgTxt.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);

        blueBtn.setText(getString(R.string.try_again_txt));
        msgTxt.setText(msg);
    }

}
