package com.zalsarex.fragments;

import android.support.v4.app.DialogFragment;

/**
 * The common parent of the app's dialogs.
 */
public abstract class BaseDialogFragment extends DialogFragment {
}
