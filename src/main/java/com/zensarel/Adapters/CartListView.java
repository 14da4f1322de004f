/*
 * Displays an order's cart as one RecyclerView list: a header row with a hint, one row per cheese
 * in the cart, and a footer row with the order total and two buttons. Adapter positions are mapped
 * onto the cart by offsetting item rows by one, so the header comes first and the footer last. A
 * highlighted cheese id is shared between binding and the row click handlers. Clicks go out
 * through two optional listeners that the host sets.
 */
package com.zensarel.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zensarel.Interfaces.OnFooterItemClickListener;
import com.zensarel.Interfaces.OnProductClickListener;
import com.zensarel.Models.Cheese;
import com.zensarel.Models.Order;
import com.zensarel.R;
import com.zensarel.UnitClass;

import java.util.List;

/**
 * Holds the order and its cart list and reads the list at bind time, so changes to it appear only
 * after a notify call.
 */
public class CartListView extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Id of the cheese whose row is drawn highlighted; -1 is written to clear it, and a row click
     * sets it to that row's cheese.
     */
    private int cheeseIdClicked;
    private OnProductClickListener onProductClickListener;
    private OnFooterItemClickListener onFooterItemClickListener;
    private List<Cheese> cartList;
    private final Context context;
    private Order orderMain;

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    /**
     * The highlight id comes from the caller, so a row can open already highlighted; the cart list
     * is fetched from the order here and again only in updateAdapter(Order).
     */
    public CartListView(Context context, Order orderMain, int cheeseIdClicked) {
        UnitClass.logMessage("cheeseIdClicked: " + cheeseIdClicked);
        this.cheeseIdClicked = cheeseIdClicked;
        this.orderMain = orderMain;
        this.cartList = orderMain.getCartList();
        this.context = context;
    }

    /**
     * Swaps in a new order and its cart without notifying the RecyclerView and without clearing
     * the highlight, so rows refresh only when a notify call follows, such as updateAdapter().
     */
    public void updateAdapter(Order orderMain) {
        this.orderMain = orderMain;
        this.cartList = orderMain.getCartList();
        UnitClass.logMessage("0updateAdapter cheeseIdClicked: " + cheeseIdClicked);
    }

    /**
     * Clears the highlight and rebinds every row against whichever order was last set.
     */
    public void updateAdapter() {
        this.cheeseIdClicked = -1;
        UnitClass.logMessage("1updateAdapter cheeseIdClicked: " + cheeseIdClicked);
        notifyDataSetChanged();
    }

    public void setOnProductClickListener(OnProductClickListener onProductClickListener) {
        this.onProductClickListener = onProductClickListener;
    }

    public void setOnFooterItemClickListener(OnFooterItemClickListener onFooterItemClickListener) {
        this.onFooterItemClickListener = onFooterItemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any view type other than item or header falls through to the footer layout.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_cart, parent, false);

            return new ItemViewHolder(view);
        } else if (viewType == TYPE_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_cart_header, parent, false);

            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_item_cart_footer, parent, false);

            return new FooterViewHolder(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // The header is always position 0 and the footer the last position; with an empty cart the
        // count is 2, so position 1 is the footer and there are no item rows.
        if (position == 0) return TYPE_HEADER;
        if (position == getItemCount() - 1) return TYPE_FOOTER;
        return TYPE_ITEM;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ItemViewHolder) {
            final ItemViewHolder holder = (ItemViewHolder) viewHolder;
            // Item rows start at position 1, so the cart index is one less: with three cheeses,
            // positions 1 to 3 map to indices 0 to 2.
            int itemPosition = position - 1;

            holder.mItem = cartList.get(itemPosition);

            // Matches by cheese id rather than by position, so the highlight stays with the cheese
            // if the list order changes.
            if (cheeseIdClicked == holder.mItem.getId()) {
                holder.bgItem.setBackgroundResource(R.drawable.bg_color_bg);
            } else {
                holder.bgItem.setBackgroundResource(R.drawable.bg_ripple_bg);
            }

            holder.nameItemTxt.setText(holder.mItem.getName());
            holder.priceItemTxt.setText(context.getString(R.string.price_help_txt, holder.mItem.getPrice()));
            holder.quantityItemTxt.setText(String.valueOf(holder.mItem.getAmount()));
            // The subtotal comes from the model's calculated price, using the same format string
            // as the unit price.
            holder.subtotalItemTxt.setText(context.getString(R.string.price_help_txt, holder.mItem.getCalculatedPrice()));

            // Glide ties the request to the ImageView, so a recycled row's earlier image load is
            // replaced by this one.
            Glide.with(context)
                    .load(holder.mItem.getLQImg())
                    .thumbnail(0.1f) // show low-res first (10%)
                    .placeholder(R.drawable.placeholder) // optional loading
                    .error(R.drawable.placeholder)       // optional error image
                    .into(holder.itemImg);

            // A new listener is set on every bind, and itemPosition is the cart index captured in
            // that bind.
            holder.bgItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onProductClickListener != null) {
                        onProductClickListener.OnProductClick(holder.mItem, itemPosition);

                        // Marks the clicked cheese as highlighted and rebinds all rows, which
                        // removes the highlight from any row highlighted before.
                        cheeseIdClicked = holder.mItem.getId();

                        notifyDataSetChanged();
                    } else {
                        // With no listener set, the highlight id is only cleared and nothing is
                        // redrawn, so a highlighted row keeps its look until it is bound again.
                        cheeseIdClicked = -1;
                    }
                }
            });
        } else if (viewHolder instanceof FooterViewHolder) {
            final FooterViewHolder holder = (FooterViewHolder) viewHolder;

            holder.totalCartTxt.setText(context.getString(R.string.price_help_total_txt, orderMain.getCalculatedTotal()));

            holder.checkoutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onFooterItemClickListener != null) {
                        // Both footer buttons report to the same listener and are told apart by
                        // their view ids from the footer layout.
                        onFooterItemClickListener.OnFooterItemClick(holder.checkoutBtn.getId());
                    }
                }
            });

            holder.addMoreBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onFooterItemClickListener != null) {
                        onFooterItemClickListener.OnFooterItemClick(holder.addMoreBtn.getId());
                    }
                }
            });
        } else if (viewHolder instanceof HeaderViewHolder) {
            final HeaderViewHolder headerHolder = (HeaderViewHolder) viewHolder;

            // The header text depends only on whether the cart has any items.
            if (cartList.isEmpty()) {
                headerHolder.descCartTxt.setText(context.getString(R.string.cart_is_empty));
            } else {
                headerHolder.descCartTxt.setText(context.getString(R.string.tap_product_to_open_options));
            }
        }
    }

    @Override
    public int getItemCount() {
        // Adds two rows for the header and footer, so the count is never below 2.
        return cartList.size() + 2;
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView descCartTxt;

        HeaderViewHolder(View itemView) {
            super(itemView);
            descCartTxt = itemView.findViewById(R.id.descCartTxt);
        }
    }

    public class FooterViewHolder extends RecyclerView.ViewHolder {
        public TextView totalCartTxt;
        public LinearLayout checkoutBtn;
        public LinearLayout addMoreBtn;

        FooterViewHolder(View itemView) {
            super(itemView);

            totalCartTxt = itemView.findViewById(R.id.totalCartTxt);
            checkoutBtn = itemView.findViewById(R.id.checkoutBtn);
            addMoreBtn = itemView.findViewById(R.id.addMoreBtn);
        }
    }

    public class ItemViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameItemTxt;
        public final TextView priceItemTxt;
        public final TextView quantityItemTxt;
        public final TextView subtotalItemTxt;
        public final ImageView itemImg;
        public final View bgItem;
        /**
         * Replaced on every bind, so a click handler reads the cheese the row currently shows.
         */
        public Cheese mItem;

        public ItemViewHolder(View view) {
            super(view);

            nameItemTxt = view.findViewById(R.id.nameItemTxt);
            priceItemTxt = view.findViewById(R.id.priceItemTxt);
            quantityItemTxt = view.findViewById(R.id.quantityItemTxt);
            subtotalItemTxt = view.findViewById(R.id.subtotalItemTxt);
            itemImg = view.findViewById(R.id.itemImg);
            bgItem = view.findViewById(R.id.bgItem);
        }
    }
}
