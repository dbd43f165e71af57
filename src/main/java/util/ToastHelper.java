package util;

import android.content.Context;

import toast.ToastUtils;

/**
 * Short toasts (the card files page's names).
 */
public class ToastHelper {

    public static void showToast(Context context, int textRes) {
        ToastUtils.show(context, textRes);
    }

    public static void showText(Context context, String text) {
        ToastUtils.show(context, text);
    }
}
