/*
 * Shows the splash screen: it applies the current festival theme's logo and overlay backgrounds,
 * sets the localized tagline, and reveals the tagline only outside white-label builds. A static
 * field keeps one shared instance.
 */
package com.obvalin.fragment.launcher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obvalin.R;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.structure.BaseFragmentX;

public class SplashFragment extends BaseFragmentX {

    private static SplashFragment splashFragment;

    public static Fragment getInstance() {
        if (splashFragment == null) {
            splashFragment = new SplashFragment();
        }
        return splashFragment;
    }

    public static void setInstance(Fragment fragment){
        splashFragment = (SplashFragment) fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        ImageView imgSplashLogo = (ImageView) view.findViewById(R.id.imgSplashLogo);
        // The theme is read each time the view is built, so the logo and overlay follow whatever
        // Constants.FestivalTheme.getTheme returns at that moment.
        Constants.FestivalTheme festivalTheme = Constants.FestivalTheme.getTheme();
        imgSplashLogo.setBackgroundResource(festivalTheme.splash_logo);
        ImageView imgOverlay = view.findViewById(R.id.imgOverlay);
        imgOverlay.setBackgroundResource(festivalTheme.overlay);

        try {
            TextView tvSplashLogo = (TextView) view.findViewById(R.id.tvSplashText);
            tvSplashLogo.setText(Restring.getString(tvSplashLogo.getContext(), R.string.empowering_fieldforce));
            // White-label builds leave the tagline at the layout's visibility; a failed string
            // lookup is only printed, and the view is still returned.
            if (!Config.isWhiteLabel) {
                tvSplashLogo.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

}
