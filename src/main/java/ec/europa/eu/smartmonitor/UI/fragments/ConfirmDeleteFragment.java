/*
 * Shows a two-button confirmation dialog and reports the user's choice to a listener. The caller
 * must call setListener before a button can be pressed, because both click handlers call the
 * listener directly. Each handler passes this fragment, not the DialogInterface, so one listener
 * can tell which dialog answered.
 */
package ec.europa.eu.smartmonitor.UI.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import ec.europa.eu.smartmonitor.R;

/**
 * Dialog fragment shown to confirm the delete operations in the data
 * management menu
 */
public class ConfirmDeleteFragment extends DialogFragment {

    /**
     * Callback contract for the two buttons; each method receives the dialog fragment that fired
     * it.
     */
    public interface ConfirmDeleteListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Set only through setListener; nothing in onCreateDialog assigns it.
     */
    ConfirmDeleteListener listener;

    public void setListener(ConfirmDeleteListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Message, title and both button labels come from string resources, with the host activity
        // as the dialog context.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.data_management_confirm_delete_text).
            setTitle(R.string.data_management_confirm_delete_title).
               setPositiveButton(R.string.data_management_confirm_delete_delete,
                   new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // delete...
                    listener.onDialogPositiveClick(ConfirmDeleteFragment.this);
                }
            })
            .   setNegativeButton(R.string.data_management_confirm_delete_cancel, new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        listener.onDialogNegativeClick(ConfirmDeleteFragment.this);
                    }
                });
        // Dismissal through the buttons is handled by the platform dialog; this fragment only
        // forwards the choice.
        return builder.create();
    }

}
