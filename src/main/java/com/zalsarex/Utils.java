package com.zalsarex;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public final class Utils {

    private Utils() {
    }

    /**
     * Removes the fragment shown under the tag, if any, and shows the given dialog under it.
     */
    public static void replaceDialogFragment(FragmentManager fragmentManager, DialogFragment dialog, String tag) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment previous = fragmentManager.findFragmentByTag(tag);
        if (previous != null) {
            transaction.remove(previous);
        }
        dialog.show(transaction, tag);
    }
}
