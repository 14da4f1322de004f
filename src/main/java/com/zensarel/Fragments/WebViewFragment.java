/*
 * Shows a title and a description given as HTML strings, above a logo image. newInstance stores
 * the two strings in the argument bundle. onCreate reads them back, and onCreateView renders them
 * into text views with Html.fromHtml. Both buttons leave through the host's back handling.
 */
package com.zensarel.Fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zensarel.R;

public class WebViewFragment extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreate. Both sides must use the same key.
     */
    private static final String ARG_TITLE = "mTitle";
    private static final String ARG_DESC = "mDesc";

    private String mTitle;
    private String mDesc;

    public WebViewFragment() {
    }

    /**
     * Arguments in the bundle survive the fragment being re-created, unlike constructor
     * parameters, which the framework does not replay.
     */
    public static WebViewFragment newInstance(String title, String desc) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DESC, desc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as when built by the empty constructor, both fields stay null.
        if (getArguments() != null) {
            mTitle = getArguments().getString(ARG_TITLE);
            mDesc = getArguments().getString(ARG_DESC);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        ImageView itemImg = view.findViewById(R.id.itemImg);

        // DiskCacheStrategy.ALL caches both the source and the decoded image, so later views reuse
        // them. The 0.1 thumbnail shows first while the full image loads.
        Glide.with(this)
                .load(R.drawable.logo_color)
                .thumbnail(0.1f)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL))
                .into(itemImg);

        TextView itemTitleTxt, itemDescTxt;
        itemTitleTxt = view.findViewById(R.id.itemTitleTxt);
        itemDescTxt = view.findViewById(R.id.itemDescTxt);

        // Html.fromHtml turns the markup into styled text spans.
        itemTitleTxt.setText(Html.fromHtml(mTitle));
        itemDescTxt.setText(Html.fromHtml(mDesc));

        // Both buttons call onBackPressed, so leaving works the same as the system back key.
        view.findViewById(R.id.startShoppingBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        view.findViewById(R.id.backBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        return view;
    }

}
