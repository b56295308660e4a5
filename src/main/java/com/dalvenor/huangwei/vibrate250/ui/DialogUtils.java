/*
 * Builds and shows the app's two kinds of dialog: a closable alert that may be requested from any
 * thread, and a spinner dialog that is returned so the caller can dismiss it when its work ends. A
 * null or empty title or message is left out.
 */
package com.dalvenor.huangwei.vibrate250.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import com.dalvenor.huangwei.vibrate250.R;

public class DialogUtils {
    public static void showSimpleAlert(Context context, String title, String message) {
        Runnable runnable = () -> {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title != null && !title.isEmpty()) {
                builder.setTitle(title);
            }
            if (message != null && !message.isEmpty()) {
                builder.setMessage(message);
            }
            builder.setPositiveButton(R.string.close, (dialog, which) -> dialog.dismiss());
            final AlertDialog dialog = builder.create();
            dialog.show();
        };
        // On the context's main looper the alert is built at once; from any other thread it is
        // posted there, so the call can return before the alert exists.
        if (context.getMainLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            new Handler(context.getMainLooper()).post(runnable);
        }
    }

    public static AlertDialog showLoadingDialog(Context context, String title) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Back presses and outside taps cannot close it, so dismiss() on the returned dialog is
        // the only way out.
        builder.setCancelable(false);
        if (title != null && !title.isEmpty()) {
            builder.setTitle(title);
        }
        final ProgressBar progressBar = new ProgressBar(context);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // 24 dp in pixels: at 420 dpi, 24 * 2.625 = 63 px.
        int padding = (int) (24 * (displayMetrics.densityDpi / 160f));
        progressBar.setPadding(padding, padding, padding, padding);
        builder.setView(progressBar);
        final AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }
}
