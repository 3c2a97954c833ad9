/*
 * Shows share, save and discard buttons over a displayed photo and forwards each click to the host
 * activity. The host must implement PhotoOptionsListener; the listener is taken in onAttach. Views
 * and clicks are bound in onCreateView and released in onDestroyView. Each button only calls the
 * matching listener method.
 */
package com.telrivik.skitracks.photos;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.telrivik.skitracks.R;

public class PhotoOptionsFragment extends Fragment {

    public interface PhotoOptionsListener {
        void onSaveClicked();
        void onShareClicked();
        void onDiscardClicked();
    }

    /**
     * The host activity, cast in onAttach; every click handler relies on it.
     */
    private PhotoOptionsListener listener;

    private Unbinder unbinder;

    /**
     * The framework recreates fragments through a public no-argument constructor.
     */
    public PhotoOptionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Casting at attach time makes a host without the interface fail right away, not at the
        // first click.
        try{
            listener = (PhotoOptionsListener) activity;
        } catch (ClassCastException e){
            throw new ClassCastException(activity.toString() + " must implement" +
                    "PhotoOptionsListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.frag_photo_options, container, false);
        // Wires the three click handlers; the Unbinder is kept for onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the click listeners once the view is gone, so no button click reaches the
        // fragment afterwards.
        unbinder.unbind();
    }

    @OnClick(R.id.photo_options_share_btn)
    public void onSharePressed() {
        // PhotoActivity handles this by emailing the photo shown by the display fragment.
        listener.onShareClicked();
    }

    @OnClick(R.id.photo_options_save_btn)
    public void onSavePressed(){
        listener.onSaveClicked();
    }

    @OnClick(R.id.photo_options_discard_btn)
    public void onDiscardPressed(){
        // The host decides what discard does; PhotoActivity asks for confirmation before deleting.
        listener.onDiscardClicked();
    }
}
