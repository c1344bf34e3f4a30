// Stand-in for the action sheet library that the app bundles (its minified names kept): the sheet
// is a plain android.app.AlertDialog with a list of items and a cancel button.
package com.a.a;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.Context;

public class a {
    private final AlertDialog dialog;
    private boolean chosen;

    private a(Builder builder) {
        dialog = new AlertDialog.Builder(builder.context)
                .setItems(builder.items, (d, index) -> {
                    chosen = true;
                    if (builder.listener != null) builder.listener.ʻ(this, index);
                })
                .setNegativeButton(builder.cancelTitle, null)
                .setOnDismissListener(d -> {
                    if (builder.listener != null) builder.listener.ʻ(this, !chosen);
                })
                .create();
        dialog.setCanceledOnTouchOutside(builder.cancelOnTouchOutside);
    }

    public static Builder ʻ(Context context, FragmentManager fragmentManager) {
        return new Builder(context);
    }

    public interface a_2 {
        /** An item was chosen. */
        void ʻ(a sheet, int index);

        /** The sheet closed; byUser is false after an item was chosen. */
        void ʻ(a sheet, boolean byUser);
    }

    public static class Builder {
        private final Context context;
        private int cancelTitle;
        private String[] items;
        private boolean cancelOnTouchOutside;
        private a_2 listener;

        private Builder(Context context) {
            this.context = context;
        }

        /** Cancel title. */
        public Builder ʻ(int cancelTitle) {
            this.cancelTitle = cancelTitle;
            return this;
        }

        /** Items. */
        public Builder ʻ(String[] items) {
            this.items = items;
            return this;
        }

        /** Cancel on touch outside. */
        public Builder ʻ(boolean cancel) {
            cancelOnTouchOutside = cancel;
            return this;
        }

        /** Listener. */
        public Builder ʻ(a_2 listener) {
            this.listener = listener;
            return this;
        }

        /** Shows the sheet and returns it. */
        public a ʼ() {
            a sheet = new a(this);
            sheet.dialog.show();
            return sheet;
        }
    }
}
