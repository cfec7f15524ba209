/*
 * Builds and at once shows platform AlertDialogs with one or two buttons, and routes their clicks
 * and dismissal to an OnCommDlgClickListener; the cancelable flag set beforehand applies to each
 * dialog built afterwards.
 */
package com.zentetro.sdk.ui.comm;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 공통 다이얼로그: 확인(버튼 하나)과 알림(왼쪽/오른쪽 버튼).
 */
public class ComDialogBuilder {
    private final Context context;
    /**
     * Read when a dialog is built, so changing it later does not affect dialogs already shown.
     */
    private boolean cancelable = true;

    public ComDialogBuilder(Context context) {
        this.context = context;
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    public AlertDialog showConfirm(OnCommDlgClickListener listener, String message, String button) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(button, (d, which) -> d.dismiss())
                .setOnDismissListener(d -> listener.onDismiss())
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * Each button runs its callback and then AlertDialog closes itself, so onDismiss follows
     * onLeftButton or onRightButton; a back-press cancel, when allowed, gives onDismiss alone.
     */
    public AlertDialog showAlert(OnCommDlgClickListener listener, String message, String left, String right) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNegativeButton(left, (d, which) -> listener.onLeftButton())
                .setPositiveButton(right, (d, which) -> listener.onRightButton())
                .setOnDismissListener(d -> listener.onDismiss())
                .create();
        dialog.show();
        return dialog;
    }
}
