/*
 * Dialog click listener that forwards its bound PhotoViewActivity, the dialog and the clicked
 * button or item index to PhotoViewActivity.onDeleteConfirmed.
 */
package com.obsazo.telescope;

import android.content.DialogInterface;

public final class PhotoViewActivityDeleteDialogListener implements DialogInterface.OnClickListener {

    private final PhotoViewActivity activity;

    public PhotoViewActivityDeleteDialogListener(PhotoViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        PhotoViewActivity.onDeleteConfirmed(this.activity, dialogInterface, i);
    }
}
