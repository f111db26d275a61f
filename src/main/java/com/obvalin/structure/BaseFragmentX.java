package com.obvalin.structure;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base for the androidx fragments hosted by a {@link BaseActivity}. Once the fragment's view is
 * created and its state restored, the host activity is told through
 * {@link BaseActivity#onFragmentInitialized()}.
 */
public abstract class BaseFragmentX extends Fragment {

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).onFragmentInitialized();
        }
    }
}
