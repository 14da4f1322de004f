/*
 * A fragment that only inflates the saved-cheese layout. It keeps no state, and newInstance calls
 * the empty constructor without setting arguments.
 */
package com.zensarel.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zensarel.R;

public class SavedCheeseFragment extends Fragment {

    public SavedCheeseFragment() {
    }

    public static SavedCheeseFragment newInstance() {
        SavedCheeseFragment fragment = new SavedCheeseFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_saved_cheese, container, false);
    }

}
