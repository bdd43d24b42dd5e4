/*
 * Supplies the setup screen's fragment, whose onCreateView only inflates fragment_setup; what the
 * screen shows and does comes from that layout.
 */
package com.obvelio.vToggle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * The setup screen that activityMain shows in place of the settings. Its text explains the
 * notification policy access, and its button calls activityMain.openNotificationSettings.
 */
public class setup {

    public static class SetupFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Passing false leaves attaching to the fragment manager, which adds the returned view
            // itself.
            return inflater.inflate(R.layout.fragment_setup, container, false);
        }
    }
}
