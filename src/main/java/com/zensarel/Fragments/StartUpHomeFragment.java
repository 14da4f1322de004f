/*
 * The start-up home screen. It loads a background image and, when the shop button is tapped, asks
 * MainActivity to hide this fragment. It hides the system UI again each time it resumes after a
 * pause, but not on its first resume.
 */
package com.zensarel.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.zensarel.MainActivity;
import com.zensarel.R;
import com.zensarel.UnitClass;

public class StartUpHomeFragment extends Fragment {

    /**
     * Stays false until the first onPause, so the first onResume leaves the system UI as it is.
     */
    boolean hideSysUI = false;

    public StartUpHomeFragment() {
    }

    public static StartUpHomeFragment newInstance() {
        StartUpHomeFragment fragment = new StartUpHomeFragment();
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_up_home, container, false);

        ImageView bgImg = view.findViewById(R.id.mainBgImg);

        // The 0.1 thumbnail, a tenth-size version, shows while the full image loads. Disk caching
        // is off, so the resource is decoded again on each load.
        Glide.with(this)
                .load(R.drawable.home_bg2)
                .thumbnail(0.1f)
                .apply(new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE))
                .into(bgImg);

        view.findViewById(R.id.shopBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Under any other host, the tap does nothing.
                if (getActivity() instanceof MainActivity)
                    ((MainActivity) getActivity()).hideStartHomeFragment();
            }
        });

        view.findViewById(R.id.startUpHomeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Do nothing to avoid clicking onButtons below it.
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideSysUI = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (hideSysUI && getActivity() != null) {
            UnitClass.hideSystemUI(getActivity());
        }
    }
}
