package com.pa.calllog.tracker.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.pa.calllog.tracker.R;

/**
 * Dialog utils
 */
public class DialogUtils {
    /**
     * Show simple message
     * @param context
     * @param message
     */
    public static void showMessage(final Context context, final int message) {
        // Message is a string resource id; the title is always the app name.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        // A null listener still closes the dialog when OK is tapped.
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Show titled message
     * @param context Context
     * @param title Title string
     * @param message Message string
     */
    public static void showMessage(Context context, String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }

    /**
     * Show titled message
     * @param context Context
     * @param title Title string res
     * @param message Message string res
     */
    public static void showMessage(Context context, int title, int message) {
        // Same as the String version above, but both texts are string resource ids.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, null);
        builder.show();
    }


    public static void showAlert(Context context, int title, int message) {
        showMessage(context, title, message);
    }

    /**
     * Show confirm dialog
     * @param context
     * @param message
     * @param positiveCallback
     */
    public static void showMessage(Context context, String message, DialogInterface.OnClickListener positiveCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        // Not cancellable: back presses and outside taps do nothing, so the dialog closes only
        // through OK, and the callback, if given, runs.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, positiveCallback);
        builder.show();
    }

    /**
     * Show choice dialog
     * @param context
     * @param message
     * @param firstChoiceCallback
     * @param secondChoiceCallback
     */
    public static void showConfirmation(Context context, String message, DialogInterface.OnClickListener firstChoiceCallback, DialogInterface.OnClickListener secondChoiceCallback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.app_name);
        builder.setMessage(message);
        // Both buttons close the dialog. Cancelling is disabled, so one of the two buttons is the
        // only way out.
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, firstChoiceCallback);
        builder.setNegativeButton(R.string.cancel, secondChoiceCallback);
        builder.show();
    }
}
