/*
 * Dialog whose Builder inflates the "tip_dialog" layout into a TipDialog styled with "dialog_tip",
 * both looked up by name through MDResourcesUtil, and turns off dismissal by touching outside.
 */
package com.evrozo.ocr.scanner;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelronor.hybird.md.engine.util.MDResourcesUtil;

public class TipDialog extends Dialog {
    public TipDialog(Context context) {
        super(context);
    }

    public TipDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public static class Builder {
        private Context context;
        private ImageView ivClose;

        public Builder(Context context) {
            this.context = context;
        }

        public TipDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final TipDialog dialog = new TipDialog(context, MDResourcesUtil.getResStyleID("dialog_tip"));
            View layout = inflater.inflate(MDResourcesUtil.getResLayoutID("tip_dialog"), null);
            // The view is inflated with no parent, so match-parent width and wrap-content height
            // are given here explicitly.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(layout);
            // Taps outside no longer dismiss the dialog, while Back still reaches
            // Dialog.onBackPressed.
            dialog.setCanceledOnTouchOutside(false);

            return dialog;
        }
    }
}
