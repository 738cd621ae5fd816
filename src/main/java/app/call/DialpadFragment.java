package app.call;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shown in place of the call screen while the phone is held to the ear: a blank black view that
 * takes every touch, so the cheek presses nothing.
 */
public class DialpadFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(Color.BLACK);
        view.setClickable(true);
        return view;
    }
}
