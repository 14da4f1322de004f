/*
 * Feeds a RecyclerView of cheeses, using either a list row layout or a grid cell layout chosen in
 * the constructor. updateAdapter copies the cheeses into a full list and a displayed list. Search,
 * saved-only and sort calls rebuild or reorder only the displayed list, and every row is drawn
 * from it. The cart read from SharedPreferences sets each row's cart label, and add-to-cart clicks
 * write back through UnitClass, re-read the order and redraw. The sort id and search text are kept
 * in fields, so a new search re-applies the last sort, and relevance sorting refilters the list
 * itself.
 */
package com.zensarel.Adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.zensarel.DetailsActivity;
import com.zensarel.MainActivity;
import com.zensarel.Models.Cheese;
import com.zensarel.Models.Order;
import com.zensarel.R;
import com.zensarel.UnitClass;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CheeseListView extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Rows shown on screen, in display order; onBindViewHolder and getItemCount both read this
     * list. It is null until updateAdapter runs.
     */
    private List<Cheese> cheeseListFilter;
    /**
     * Full set from the last updateAdapter; search and saved-only filtering rebuild the displayed
     * list from here, so earlier filtering never loses cheeses.
     */
    private List<Cheese> cheeseListOG;
    private final Activity context;
    /**
     * True picks the list layout and ListItemHolder, false the grid layout and GridItemHolder; no
     * code here changes it after the constructor.
     */
    private boolean listOrGrid;
    /**
     * Cart parsed from preferences; null until a stored order parses, and it keeps its last value
     * if the preference is missing or holds bad JSON.
     */
    private Order orderMain;
    private SharedPreferences savedData;
    /**
     * Stored lowercased and trimmed by onSearchedEntered, then matched as a substring of
     * getNameLow and getSearchHelper.
     */
    String searchString = "";
    /**
     * Last sort id applied; a new search re-sorts with it. onSortList keeps the current order for
     * an id that matches none of its four cases.
     */
    int sortBy = -1;

    public CheeseListView(Activity activity, boolean listOrGrid) {
        this.context = activity;
        this.listOrGrid = listOrGrid;
    }

    /**
     * Both lists are copies of the given cheeses, so later filtering never changes the caller's
     * list. A new list drops the stored search, and only the given searchString filters it.
     */
    public void updateAdapter(SharedPreferences savedData, List<Cheese> cheeses, int sortBy, String searchString) {
        this.savedData = savedData;
        // Reset so that onSearchedEntered below never returns early because the new search equals
        // the old one.
        this.searchString = "";
        // Must follow the savedData assignment, because updateOrder returns early while savedData
        // is null; false skips a redraw, since the sort or search below always ends in one.
        updateOrder(false);
        this.cheeseListOG = new ArrayList<>();
        this.cheeseListFilter = new ArrayList<>();
        this.cheeseListOG.addAll(cheeses);
        this.cheeseListFilter.addAll(cheeses);
        // With no search, the copied list is only sorted; otherwise sortBy is stored first so that
        // onSearchedEntered filters and then sorts with it.
        if(searchString.equals("")) {
            onSortList(sortBy);
        } else {
            this.sortBy = sortBy;
            onSearchedEntered(searchString);
        }
    }

    public void updateOrder(boolean update) {
        // Without preferences there is no cart to read, so the previous orderMain stays.
        if (this.savedData == null) {
            return;
        }
        String orderString = this.savedData.getString(UnitClass.prefOrderData, null);
        if (orderString != null) {
            try {
                this.orderMain = new Order(new JSONObject(orderString));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Callers that changed the cart pass true so that every row's cart label refreshes.
        if (update) {
            notifyDataSetChanged();
        }
    }

    /**
     * Replaces the displayed rows with the saved cheeses from the full list, in full-list order.
     * It ignores the current search text and sort, and leaves searchString and sortBy unchanged.
     */
    public void showOnlySaved() {
        if (this.cheeseListFilter == null || this.cheeseListOG == null) {
            return;
        }
        this.cheeseListFilter.clear();
        for (Cheese cheese : this.cheeseListOG) {
            if (cheese.isSaved()) {
                this.cheeseListFilter.add(cheese);
            }
        }
        notifyDataSetChanged();
    }

    public void onSearchedEntered(String searchTxt) {
        // Compares the raw input with the stored normalised text, so "Brie" typed after "brie"
        // still reruns the search and yields the same rows.
        if (this.searchString.equals(searchTxt)) {
            return;
        }
        // For example, "  Gouda " becomes "gouda"; input made only of whitespace becomes empty and
        // restores the full list.
        this.searchString = searchTxt.toLowerCase().trim();
        if (this.cheeseListFilter == null || this.cheeseListOG == null) {
            return;
        }
        this.cheeseListFilter.clear();
        // An empty search restores every cheese from the full list and re-applies the stored sort.
        if (this.searchString.isEmpty()) {
            this.cheeseListFilter.addAll(this.cheeseListOG);
            onSortList(this.sortBy);
            notifyDataSetChanged();
            return;
        }
        // "relevant" sorting rebuilds the filtered list itself in sortRelevant()
        if(this.sortBy != UnitClass.SORT_RELEVANT) {
            // Keeps a cheese when the text appears anywhere in getNameLow or getSearchHelper, e.g.
            // "ched" matches a name of "cheddar".
            for (Cheese cheese : this.cheeseListOG) {
                if (cheese.getNameLow().contains(this.searchString) || cheese.getSearchHelper().contains(this.searchString)) {
                    this.cheeseListFilter.add(cheese);
                }
            }
        }
        // For SORT_RELEVANT the displayed list is still empty here, and sortRelevant refills it.
        onSortList(this.sortBy);
    }

    /**
     * Records sortId and reorders the displayed rows in place, then redraws. It handles
     * SORT_RELEVANT, SORT_LATEST, SORT_PRICE_LOW_FIRST and SORT_PRICE_HIGH_FIRST; any other id
     * keeps the current order but is still stored in sortBy.
     */
    public void onSortList(int sortId) {
        if (this.cheeseListFilter == null) {
            return;
        }
        this.sortBy = sortId;
        UnitClass.logMessage("onSortList: "+sortId);
        if(sortId != UnitClass.SORT_RELEVANT) {
            if (sortId != UnitClass.SORT_LATEST) {
                if (sortId != UnitClass.SORT_PRICE_LOW_FIRST) {
                    if (sortId == UnitClass.SORT_PRICE_HIGH_FIRST) {
                        sortListByPriceHighFirst();
                    }
                } else {
                    sortListByPriceLowFirst();
                }
            } else {
                sortListByTime();
            }
        }else{
            sortRelevant();
        }

        notifyDataSetChanged();
    }

    /**
     * With no search, it orders the current displayed rows by sale and then by name. With a
     * search, it rebuilds them from the full list: cheeses whose name contains the text come
     * first, then those matched only by search-helper text, and each group is ordered by sale and
     * then name. So a name match comes ahead of a helper-only match even if the latter is on sale.
     */
    public void sortRelevant(){
        if(searchString.isEmpty()){
            sortBySaleAndName(cheeseListFilter);
        }else{
            cheeseListFilter.clear();
            List<Cheese> tempListFirst = new ArrayList<>();
            List<Cheese> tempListSecond = new ArrayList<>();
            for(Cheese cheese : cheeseListOG){
                // The else-if keeps a cheese that matches by both name and helper text out of the
                // second group, so it appears only once.
                if(cheese.getNameLow().contains(searchString)){
                    tempListFirst.add(cheese);
                }else if(cheese.getSearchHelper().contains(searchString)){
                    tempListSecond.add(cheese);
                }
            }
            sortBySaleAndName(tempListFirst);
            sortBySaleAndName(tempListSecond);
            cheeseListFilter.addAll(tempListFirst);
            cheeseListFilter.addAll(tempListSecond);
        }
    }

    /**
     * Sorts the given list in place, with on-sale cheeses first and then ascending by getNameLow;
     * it is used on the displayed list and on both relevance groups.
     */
    public void sortBySaleAndName(List<Cheese> cheeses) {
        Collections.sort(cheeses, new Comparator<Cheese>() {
            @Override
            public int compare(Cheese o2, Cheese o1) {
                // Comparing the second cheese's flag against the first's puts on-sale cheeses
                // first: if the first is on sale and the second is not, compare(false, true) gives
                // -1, so the first stays ahead.
                int r = Boolean.compare(o1.isOnSale(), o2.isOnSale());
                if(r == 0){
                    // Ties fall back to ascending names: "brie" against "edam" gives a negative
                    // result, so "brie" comes first.
                    r = o2.getNameLow().compareTo(o1.getNameLow());
                }
                return r;
            }
        });
    }

    /**
     * Orders the displayed rows ascending by getNameLow in place; it does not redraw on its own.
     */
    public void sortListByName() {
        Collections.sort(this.cheeseListFilter, new Comparator<Cheese>() {
            @Override
            public int compare(Cheese o2, Cheese o1) {
                return o2.getNameLow().compareTo(o1.getNameLow());
            }
        });
    }

    /**
     * Newest first: comparing the second cheese against the first puts larger getCreated values
     * ahead, e.g. 100, 300, 200 become 300, 200, 100.
     */
    public void sortListByTime() {
        Collections.sort(this.cheeseListFilter, new Comparator<Cheese>() {
            @Override
            public int compare(Cheese o2, Cheese o1) {
                return Long.compare(o1.getCreated(), o2.getCreated());
            }
        });
    }

    /**
     * Ascending by getPrice, e.g. 4.5, 2.0, 3.0 become 2.0, 3.0, 4.5.
     */
    public void sortListByPriceLowFirst() {
        Collections.sort(this.cheeseListFilter, new Comparator<Cheese>() {
            @Override
            public int compare(Cheese o2, Cheese o1) {
                return Double.compare(o2.getPrice(), o1.getPrice());
            }
        });
    }

    /**
     * Descending by getPrice, the reverse of the low-first order.
     */
    public void sortListByPriceHighFirst() {
        Collections.sort(this.cheeseListFilter, new Comparator<Cheese>() {
            @Override
            public int compare(Cheese o2, Cheese o1) {
                return Double.compare(o1.getPrice(), o2.getPrice());
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // The holder type follows listOrGrid, and onBindViewHolder branches on that holder type.
        if(listOrGrid) {
            View viewListItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view_item_cheese, viewGroup, false);
            return new ListItemHolder(viewListItem);
        }else {
            View viewListItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_view_item_cheese_grid, viewGroup, false);
            return new GridItemHolder(viewListItem);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Holders are recycled, so each bind sets every piece of view state in both branches (sale
        // visibility, strike-through, cart label) rather than relying on the layout defaults.
        if(viewHolder instanceof ListItemHolder) {
            ListItemHolder listItemHolder = (ListItemHolder) viewHolder;
            // The holder keeps the bound cheese, and the click listeners read it at click time, so
            // a recycled row acts on the cheese it currently shows.
            listItemHolder.cheese = this.cheeseListFilter.get(i);
            listItemHolder.itemNameTxt.setText(listItemHolder.cheese.getName());
            listItemHolder.itemPriceTxt.setText(this.context.getString(R.string.price_help_txt, listItemHolder.cheese.getRegularPrice()));
            // Loads getHQUrl, showing a getLQImg request with a 0.1 size multiplier as the
            // thumbnail while it loads; the placeholder covers both the loading and the failure
            // cases.
            Glide.with(this.context).load(listItemHolder.cheese.getHQUrl()).thumbnail(Glide.with(this.context).load(listItemHolder.cheese.getLQImg()).thumbnail(0.1f)).placeholder(R.drawable.placeholder).error(R.drawable.placeholder).into(listItemHolder.itemImg);
            // Sale rows show getPrice as the sale price next to the crossed-out regular price.
            if (listItemHolder.cheese.isOnSale()) {
                listItemHolder.itemPriceSaleTxt.setText(this.context.getString(R.string.price_help_txt, listItemHolder.cheese.getPrice()));
                listItemHolder.itemPriceSaleTxt.setVisibility(View.VISIBLE);
                // The strike-through crosses out the regular price; the else branch clears only
                // that flag.
                listItemHolder.itemPriceTxt.setPaintFlags(listItemHolder.itemPriceTxt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                listItemHolder.itemSaleImg.setVisibility(View.VISIBLE);
            } else {
                listItemHolder.itemSaleImg.setVisibility(View.GONE);
                listItemHolder.itemPriceSaleTxt.setVisibility(View.GONE);
                listItemHolder.itemPriceTxt.setPaintFlags(listItemHolder.itemPriceTxt.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            // The label shows the cart amount when this cheese's id is in the order, and the
            // add-to-cart text otherwise, including when no order has been read.
            if (this.orderMain != null) {
                int cheeseIndex = this.orderMain.indexOfCheeseInCart(listItemHolder.cheese.getId());
                if (cheeseIndex == -1) {
                    listItemHolder.addToCartBtn.setText(this.context.getString(R.string.add_to_cart_txt));
                } else {
                    listItemHolder.addToCartBtn.setText(String.valueOf(this.orderMain.getCartList().get(cheeseIndex).getAmount()));
                }
            } else {
                listItemHolder.addToCartBtn.setText(this.context.getString(R.string.add_to_cart_txt));
            }
            listItemHolder.openCheeseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only cheeses with a positive id open details. The cheese is passed to
                    // DetailsActivity as Gson JSON with request code OPEN_DETAILS_ACTIVITY.
                    if (listItemHolder.cheese.getId() > 0) {
                        Intent intent = new Intent(context, DetailsActivity.class);
                        intent.putExtra(UnitClass.intentExtraCheese, new Gson().toJson(listItemHolder.cheese));
                        context.startActivityForResult(intent, UnitClass.OPEN_DETAILS_ACTIVITY);
                    }
                }
            });
            listItemHolder.addToCartBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Adds one unit through UnitClass, then re-reads the order so that every
                    // visible row's label reflects it, and lets MainActivity run checkCart.
                    UnitClass.addToCart(savedData, listItemHolder.cheese, 1);
                    updateOrder(true);
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).checkCart();
                    }
                }
            });
        }else if(viewHolder instanceof GridItemHolder){
            GridItemHolder gridItemHolder = (GridItemHolder) viewHolder;
            gridItemHolder.cheese = this.cheeseListFilter.get(i);
            gridItemHolder.itemNameTxt.setText(gridItemHolder.cheese.getName());
            gridItemHolder.itemPriceTxt.setText(this.context.getString(R.string.price_help_txt, gridItemHolder.cheese.getRegularPrice()));
            // Grid cells load getMQImg with a getLQImg thumbnail; if that load fails, a getHQUrl
            // request is tried as the error fallback, and the placeholder shows while loading.
            Glide.with(context).load(gridItemHolder.cheese.getMQImg()).thumbnail(Glide.with(context).load(gridItemHolder.cheese.getLQImg()).thumbnail(0.1f)).placeholder(R.drawable.placeholder).error(Glide.with(context).load(gridItemHolder.cheese.getHQUrl()).thumbnail(0.1f)).into(gridItemHolder.itemImg);
            if (gridItemHolder.cheese.isOnSale()) {
                gridItemHolder.itemPriceSaleTxt.setText(this.context.getString(R.string.price_help_txt, gridItemHolder.cheese.getPrice()));
                gridItemHolder.itemPriceSaleTxt.setVisibility(View.VISIBLE);
                gridItemHolder.itemPriceTxt.setPaintFlags(gridItemHolder.itemPriceTxt.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                gridItemHolder.itemSaleImg.setVisibility(View.VISIBLE);
            } else {
                gridItemHolder.itemSaleImg.setVisibility(View.GONE);
                gridItemHolder.itemPriceSaleTxt.setVisibility(View.GONE);
                gridItemHolder.itemPriceTxt.setPaintFlags(gridItemHolder.itemPriceTxt.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }
            if (this.orderMain != null) {
                int cheeseIndex = this.orderMain.indexOfCheeseInCart(gridItemHolder.cheese.getId());
                if (cheeseIndex == -1) {
                    // The grid keeps the label in addToCartTxt, separate from the clickable
                    // addToCartBtn layout.
                    gridItemHolder.addToCartTxt.setText(this.context.getString(R.string.add_to_cart_txt));
                } else {
                    gridItemHolder.addToCartTxt.setText(String.valueOf(this.orderMain.getCartList().get(cheeseIndex).getAmount()));
                }
            } else {
                gridItemHolder.addToCartTxt.setText(this.context.getString(R.string.add_to_cart_txt));
            }
            gridItemHolder.addToCartBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UnitClass.addToCart(savedData, gridItemHolder.cheese, 1);
                    updateOrder(true);
                    if (context instanceof MainActivity) {
                        ((MainActivity) context).checkCart();
                    }
                }
            });
            // The whole cell background opens details, with the same positive-id check and Gson
            // extra as the list row's button.
            gridItemHolder.bgItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (gridItemHolder.cheese.getId() > 0) {
                        Intent intent = new Intent(context, DetailsActivity.class);
                        intent.putExtra(UnitClass.intentExtraCheese, new Gson().toJson(gridItemHolder.cheese));
                        context.startActivityForResult(intent, UnitClass.OPEN_DETAILS_ACTIVITY);
                    }
                }
            });
        }
    }

    /**
     * Views of one list row, looked up once per inflated row; cheese is reassigned on every bind.
     */
    public static class ListItemHolder extends RecyclerView.ViewHolder {
        public Cheese cheese;
        public ImageView itemImg;
        public TextView itemNameTxt;
        public TextView itemPriceSaleTxt;
        public TextView itemPriceTxt;
        public TextView itemSaleImg;
        public TextView addToCartBtn;
        public LinearLayout openCheeseBtn;

        public ListItemHolder(View view) {
            super(view);
            this.itemImg = view.findViewById(R.id.itemImg);
            this.itemNameTxt = view.findViewById(R.id.itemNameTxt);
            this.itemPriceTxt = view.findViewById(R.id.itemPriceTxt);
            this.itemPriceSaleTxt = view.findViewById(R.id.itemPriceSaleTxt);
            this.openCheeseBtn = view.findViewById(R.id.openCheeseBtn);
            this.itemSaleImg = view.findViewById(R.id.itemSaleImg);
            this.addToCartBtn = view.findViewById(R.id.addToCartBtn);
        }
    }

    /**
     * Views of one grid cell; unlike the list row, the cart label and the tap target are separate
     * views, and the whole cell (bgItem) opens details.
     */
    public static class GridItemHolder extends RecyclerView.ViewHolder {
        public Cheese cheese;
        public View bgItem;
        public ImageView itemImg;
        public TextView itemNameTxt;
        public TextView itemPriceSaleTxt;
        public TextView itemPriceTxt;
        public TextView itemSaleImg;
        public LinearLayout addToCartBtn;
        public TextView addToCartTxt;

        public GridItemHolder(View view) {
            super(view);
            this.itemImg = view.findViewById(R.id.itemImg);
            this.itemNameTxt = view.findViewById(R.id.itemNameTxt);
            this.itemPriceTxt = view.findViewById(R.id.itemPriceTxt);
            this.itemPriceSaleTxt = view.findViewById(R.id.itemPriceSaleTxt);
            this.itemSaleImg = view.findViewById(R.id.itemSaleImg);
            this.addToCartBtn = view.findViewById(R.id.addToCartBtn);
            this.addToCartTxt = view.findViewById(R.id.addToCartTxt);
            this.bgItem = view.findViewById(R.id.bgItem);
        }
    }

    @Override
    public int getItemCount() {
        // Counts the displayed rows, so search and saved-only mode change how many rows appear.
        return this.cheeseListFilter.size();
    }
}
