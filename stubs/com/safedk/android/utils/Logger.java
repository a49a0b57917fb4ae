/*
 * SafeDK のロガーのスタンドインです (SafeDK はどのレジストリにもないため)。
 * 呼ばれるメンバーだけを持ち、メッセージを android.util.Log.d に渡します。
 */
package com.safedk.android.utils;

import android.util.Log;

public final class Logger {
    private Logger() {
    }

    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
