/*
 * Supplies a list of cheeses to an AdapterView as checkout rows, each showing the name with a bold
 * "× amount" suffix and the calculated subtotal. Rows are reused through convertView, and each
 * row's id is its position.
 */
package com.zensarel.Adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zensarel.Models.Cheese;
import com.zensarel.R;

import java.util.List;

public class CheckoutRowAdapter extends BaseAdapter {
    private List<Cheese> arrayList;
    private Context context;

    public CheckoutRowAdapter(Context context, List<Cheese> arrayList) {
        this.context = context;
        this.arrayList = arrayList;
    }

    @Override
    public int getCount() {
        return arrayList.size();
    }

    @Override
    public Cheese getItem(int i) {
        return arrayList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Because the id is the position, ids do not stay with an item when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // Inflates only when no row is passed in to reuse; if the inflater service is unavailable,
        // convertView stays null and null is returned.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.list_view_item_checkout, viewGroup, false);
            }
        }
        
        if (convertView != null) {
            TextView subtotalTxt = convertView.findViewById(R.id.rowSubtotalTxt);
            TextView nameTxt = convertView.findViewById(R.id.rowNameTxt);

            // The name is appended with no span, so only the separator and the amount are bold;
            // with name Brie and amount 3 the text reads "Brie  × 3".
            SpannableStringBuilder productName = new SpannableStringBuilder();
            // The amount gets its own StyleSpan; one span set twice would move off the separator.
            StyleSpan productNameStyle = new StyleSpan(Typeface.BOLD);
            productName.append(getItem(i).getName())
                    .append("  × ", productNameStyle, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE).append(String.valueOf(getItem(i).getAmount()), new StyleSpan(Typeface.BOLD), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            nameTxt.setText(productName);
            // The subtotal uses the model's calculated price, formatted with the same string
            // resource as the cart rows.
            subtotalTxt.setText(context.getString(R.string.price_help_txt, getItem(i).getCalculatedPrice()));
        }
        return convertView;
    }
}
