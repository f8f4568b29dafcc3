/*
 * Shows the completion layout as a dialog whose close button dismisses it; the fragment is its own
 * click listener and keeps no other state.
 */
package com.zalsarex.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsarex.R;

/**
 * Tells that the contacts were sent; its button closes it.
 */
public class SyncCompleteDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_sync_complete, container, false);
        // The layout must contain close_btn, otherwise findViewById yields null and creating the
        // view throws.
        v.findViewById(R.id.close_btn).setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View v) {
        dismiss();
    }
}
