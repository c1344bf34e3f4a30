// Stand-in for the material dialog library that the app bundles (its minified builder names kept):
// a plain android.app.AlertDialog with an optional horizontal progress bar.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

public class MaterialDialog extends AlertDialog {
    private ProgressBar progressBar;

    private MaterialDialog(Context context) {
        super(context);
    }

    /** Sets the progress maximum. */
    public void ʼ(int max) {
        if (progressBar != null) progressBar.setMax(max);
    }

    /** Sets the progress. */
    public void ʻ(int progress) {
        if (progressBar != null) progressBar.setProgress(progress);
    }

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public static class Builder {
        private final MaterialDialog dialog;
        private SingleButtonCallback onPositive, onNegative;

        public Builder(Context context) {
            dialog = new MaterialDialog(context);
        }

        /** Title. */
        public Builder ʻ(CharSequence title) {
            dialog.setTitle(title);
            return this;
        }

        /** Title. */
        public Builder ʻ(int title) {
            dialog.setTitle(title);
            return this;
        }

        /** Content. */
        public Builder ʼ(int content) {
            dialog.setMessage(dialog.getContext().getText(content));
            return this;
        }

        public Builder progress(boolean indeterminate, int max, boolean showMinMax) {
            dialog.progressBar = new ProgressBar(dialog.getContext(), null, android.R.attr.progressBarStyleHorizontal);
            dialog.progressBar.setIndeterminate(indeterminate);
            dialog.progressBar.setMax(max);
            dialog.setView(dialog.progressBar);
            return this;
        }

        /** Cancelable. */
        public Builder ʻ(boolean cancelable) {
            dialog.setCancelable(cancelable);
            return this;
        }

        /** Negative button text. */
        public Builder ʾ(int text) {
            dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(text),
                    (d, w) -> { if (onNegative != null) onNegative.onClick(dialog, DialogAction.NEGATIVE); });
            return this;
        }

        /** Positive button text. */
        public Builder ʽ(int text) {
            dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(text),
                    (d, w) -> { if (onPositive != null) onPositive.onClick(dialog, DialogAction.POSITIVE); });
            return this;
        }

        /** On positive. */
        public Builder ʻ(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        /** On negative. */
        public Builder ʼ(SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        /** Shows the dialog and returns it. */
        public MaterialDialog ʽ() {
            dialog.show();
            return dialog;
        }
    }
}
