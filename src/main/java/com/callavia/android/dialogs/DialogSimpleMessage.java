/*
 * Shows a one-button message dialog as a DialogFragment, set up through Builder. The title and
 * message travel in the fragment's arguments. The listeners and the cancelable flag are set on the
 * new fragment before it is shown under one fixed tag. The create methods are shorthands for
 * common builder chains.
 */
package com.callavia.android.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

/**
 * A message with one button. The yes listener runs when the button is pressed, the dismiss
 * listener whenever the dialog goes away.
 */
public class DialogSimpleMessage extends DialogFragment {
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";
    private Runnable yesListener;
    private Runnable dismissListener;

    public static void create(String message, FragmentManager fm) {
        new Builder().setMessage(message).show(fm);
    }

    public static void create(String title, String message, Runnable onYes, FragmentManager fm) {
        new Builder().setTitle(title).setMessage(message).setYesListener(onYes).show(fm);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An AlertDialog button dismisses the dialog after its listener runs, so onDismiss follows
        // a press of yes.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setMessage(requireArguments().getString(MESSAGE))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    if (yesListener != null)
                        yesListener.run();
                });
        String title = requireArguments().getString(TITLE);
        // Only a builder that called setTitle stores the key, so the one-argument create gives a
        // dialog with no title.
        if (title != null)
            builder.setTitle(title);
        return builder.create();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs on every dismissal: after the button, and on back or an outside touch when the
        // dialog is cancelable.
        if (dismissListener != null)
            dismissListener.run();
    }

    public static class Builder {
        private final Bundle arguments = new Bundle();
        private Runnable yesListener;
        private Runnable dismissListener;
        /**
         * Dialogs are cancelable unless setCancellable(false) is called; after that, only the
         * button closes them.
         */
        private boolean cancellable = true;

        private Builder setTitle(String title) {
            arguments.putString(TITLE, title);
            return this;
        }

        public Builder setMessage(String message) {
            arguments.putString(MESSAGE, message);
            return this;
        }

        public Builder setYesListener(Runnable listener) {
            yesListener = listener;
            return this;
        }

        public Builder setDismissListener(Runnable listener) {
            dismissListener = listener;
            return this;
        }

        public Builder setCancellable(boolean cancellable) {
            this.cancellable = cancellable;
            return this;
        }

        public void show(FragmentManager fm) {
            DialogSimpleMessage dialog = new DialogSimpleMessage();
            dialog.setArguments(arguments);
            dialog.yesListener = yesListener;
            dialog.dismissListener = dismissListener;
            // On a DialogFragment this flag covers both back presses and outside touches for the
            // dialog it creates.
            dialog.setCancelable(cancellable);
            dialog.show(fm, "DialogSimpleMessage");
        }
    }
}
