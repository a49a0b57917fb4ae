/*
 * Shows a full-screen WebView consent dialog over an Activity, feeds it settings read from an
 * asset JSON file, and stores the user's per-service choices as ints in a private
 * SharedPreferences file. The constructor reads the asset once. showDialog then builds a fresh
 * WebView on the UI thread and exposes a bridge object named "jsInterface". The page drives the
 * rest of the flow: onLoadComplete pushes the app name, the services JSON, the start page and any
 * saved statuses into the page, and close saves the result, tears down the WebView, hides the
 * overlay and notifies the caller. hasSavedData and getPrivacyValue read that same preferences
 * file.
 */
package jp.co.miririo.gdpr;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.safedk.android.utils.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GDPRへの対応用ライブラリです。
 */
public class GDPRConsentManager {

    /**
     * Used as the SharedPreferences file name, not as a key. Every entry in that file is one
     * service's status.
     */
    private static final String preferenceKey = "miririo_privacy_consent";

    /**
     * Created on the first showDialog and reused after that. It is set to VISIBLE on show and to
     * GONE on close.
     */
    private FrameLayout frameLayout;
    /**
     * Replaced on every showDialog and nulled on close, so at most one dialog WebView is attached
     * at a time.
     */
    private WebView webView;
    /**
     * Raw asset text passed unquoted into setServices(...), so it must form a valid JavaScript
     * expression. It is null if the asset could not be read.
     */
    private String paramJson;
    private Activity activity;
    private String appName;
    /**
     * Appended to "page" to name the first page shown; for example, 2 gives
     * showFirstPage('page2').
     */
    private int page;
    /**
     * Replaced on each showDialogMain, so the bridge callbacks always forward to the most recent
     * listener.
     */
    private GDPRCallbackListener gdprCallbackListener;
    private Map<String, Boolean> resultMap = new HashMap<String, Boolean>();

    /**
     * コンストラクタ
     *
     * @param activity
     * @param jsonPath 広告情報の書かれたファイルパス
     */
    public GDPRConsentManager(Activity activity, String jsonPath) {
        this.activity = activity;

        // Read eagerly so that later dialogs reuse the same text without opening the asset again.
        this.paramJson = readPrivacyJsonContent(activity, jsonPath);
    }

    /**
     * jsonを読み取ります
     */
    private String readPrivacyJsonContent(Activity activity, String jsonPath) {

        try {
            StringBuilder jsonBuilder = new StringBuilder();
            InputStream is = activity.getAssets().open(jsonPath);
            BufferedReader br = new BufferedReader(new InputStreamReader(is)); //gets the data
            String line = null;
            // Lines are joined with no separator, so line breaks in the file are dropped.
            while ((line = br.readLine()) != null) {
                jsonBuilder.append(line);
            }
            br.close();
            return jsonBuilder.toString();
        } catch (Exception e) {
            Log.e("GDPRConsentManager", e.getMessage(), e);
        }
        return null;
    }

    /**
     * GDPRダイアログを表示します。<br/>
     * 以前に選択された内容が保存されていれば,その内容にそって表示します。
     *
     * @param appName 広告設定ダイアログのタイトル部分に表示するアプリ名
     * @param page    広告設定ダイアログで最初に表示するページ番号
     * @param url     広告設定ダイアログのURL
     * @param listener 広告選択ダイアログを閉じた際のコールバック
     */
    public void showDialog(String appName, int page, final String url, final GDPRCallbackListener listener) {
        // Stored in fields because they are only used later, when the page reports onLoadComplete.
        this.appName = appName;
        this.page = page;

        // Views may only be touched on the UI thread, so all dialog construction is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showDialogMain(url, listener);
            }
        });
    }


    /**
     * 広告情報が保存されているか判定します
     */
    public boolean hasSavedData() {

        SharedPreferences preferences = activity.getSharedPreferences(preferenceKey, Activity.MODE_PRIVATE);

        // Returns true once any key exists in the file, for example after a close that saved at
        // least one entry.
        return preferences.getAll().size() > 0;
    }

    /**
     * GDPRの選択内容を返します
     *
     * @param keyName 参照したい項目のkey
     */
    public int getPrivacyValue(String keyName) {

        SharedPreferences preferences = activity.getSharedPreferences(preferenceKey, Activity.MODE_PRIVATE);
        // Returns 0 (None) for a key that was never saved. Saved values come straight from the
        // page's result JSON.
        return preferences.getInt(keyName, PrivacyStatus.None);
    }

    private void showDialogMain(String url, final GDPRCallbackListener listener) {

        this.gdprCallbackListener = listener;

        // addContentView layers the container above the Activity's existing content. This is done
        // only once, so later dialogs reuse the same container.
        if (frameLayout == null) {
            frameLayout = new FrameLayout(activity);
            FrameLayout.LayoutParams parm = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            activity.addContentView(frameLayout, parm);
        }

        frameLayout.setVisibility(FrameLayout.VISIBLE);

        // A dialog still open from an earlier call is discarded before a new one is built, so its
        // page and bridge do not linger.
        if(webView != null){
            frameLayout.removeView(webView);
            webView.destroy();
            webView = null;
        }

        webView = new WebView(activity);

        // Required both for the page to call the bridge and for the javascript: URLs sent in
        // onLoadComplete.
        webView.getSettings().setJavaScriptEnabled(true);

        //callbackインスタンス
        CallbackListener callbackListener = createCallbackListener();

        //jsInterfaceを設定
        GDPRJavaScriptInterface gdprInterface = new GDPRJavaScriptInterface(callbackListener);
        // Page scripts reach the bridge as window.jsInterface. Only the methods annotated with
        // @JavascriptInterface are callable from the page.
        webView.addJavascriptInterface(gdprInterface, "jsInterface");
        webView.loadUrl(url);

        FrameLayout.LayoutParams parm = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameLayout.addView(webView, parm);
    }

    /**
     * 1. ロギング用コールバック 2. WebView描画完了用コールバック 3. 閉じる際のコールバック (保存およびWebViewの破棄) 4. WebView内での外部リンクを開く
     */
    private CallbackListener createCallbackListener() {

        // Bridge methods run on a WebView background thread, so every callback that touches views
        // reposts its work to the UI thread. logPage only forwards to the caller.
        return new CallbackListener() {

            @Override
            public void logPage(String page) {
                gdprCallbackListener.logPage(page);
            }

            @Override
            public void close(final String jsonStr) {
                // Saved on the bridge thread before the teardown is posted, so the preferences
                // already hold the new values when the caller's close runs.
                parseAndSaveJsonStr(jsonStr);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        frameLayout.removeView(webView);
                        if (webView != null) {
                            webView.destroy();
                        }
                        webView = null;

                        // The caller receives the raw result string, not the parsed values.
                        gdprCallbackListener.close(jsonStr);
                        frameLayout.setVisibility(FrameLayout.GONE);
                    }
                });


            }

            @Override
            public void openLink(final String url) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // The URL opens in whatever external app handles ACTION_VIEW for it.
                        safedk_Activity_startActivity(activity, intent);
                    }
                });
            }

            @Override
            public void onLoadComplete() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each call invokes a function defined by the loaded page. appName is
                        // placed inside single quotes and paramJson as a bare literal.
                        webView.loadUrl("javascript:setAppName('" + appName + "')");
                        webView.loadUrl("javascript:setServices(" + paramJson + ")");
                        webView.loadUrl("javascript:showFirstPage('page" + page + "')");

                        // Replays every saved status so that a reopened dialog shows earlier
                        // choices; for example, a stored key "x" with value 2 becomes
                        // setServiceStatus('x', 2).
                        SharedPreferences preferences = activity.getSharedPreferences(preferenceKey, Activity.MODE_PRIVATE);
                        Set<String> keySet = preferences.getAll().keySet();
                        for (String key : keySet) {
                            int status = preferences.getInt(key, PrivacyStatus.None);
                            webView.loadUrl("javascript:setServiceStatus('" + key + "', " + status + ")");
                        }
                    }
                });
            }

        };
    }

    /**
     * 選択結果のjsonの各項目をint値として保存します
     *
     * @param jsonString
     */
    private void parseAndSaveJsonStr(final String jsonString) {
        SharedPreferences preferences = activity.getSharedPreferences(preferenceKey, Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        try {
            JSONObject json = new JSONObject(jsonString);
            JSONArray nameArray = json.names();
            if (nameArray != null) {
                for (int idx = 0; idx < nameArray.length(); idx++) {
                    String name = nameArray.getString(idx);
                    // org.json accepts numbers and numeric strings here. Any other value throws
                    // JSONException.
                    int isPermit = json.getInt(name);
                    editor.putInt(name, isPermit);
                }
            }
            // If any entry throws, commit is skipped, so none of this result's values are saved.
            // An empty object gives a null names array and commits nothing.
            editor.commit();
        } catch (JSONException e) {
            Log.e(this.getClass().getCanonicalName(), e.getMessage());
        }
    }

    /**
     * Internal counterpart of the bridge. The anonymous implementation can reach the manager's
     * fields, while the bridge class only forwards calls.
     */
    private interface CallbackListener {
        void logPage(String page);

        void close(String jsonStr);

        void openLink(String url);

        void onLoadComplete();
    }

    /**
     * Implemented by the caller. logPage is invoked on the bridge thread, and close is invoked on
     * the UI thread after the dialog is torn down.
     */
    public interface GDPRCallbackListener {
        void logPage(String page);

        /**
         * 広告選択画面を閉じる際のコールバック
         *
         * @param resultJsonStr
         */
        void close(String resultJsonStr);
    }

    /**
     * Int codes stored per service. None is also the default returned for unknown keys.
     */
    private class PrivacyStatus {
        private static final int None = 0;
        private static final int Allowed = 1;
        private static final int Rejected = 2;
    }

    /**
     * Exposed to page scripts. Each method only forwards to the CallbackListener given at
     * construction.
     */
    private class GDPRJavaScriptInterface {

        private CallbackListener listener;

        public GDPRJavaScriptInterface(CallbackListener listener) {
            this.listener = listener;
        }

        @JavascriptInterface
        public void logPage(String page) {
            this.listener.logPage(page);
        }

        @JavascriptInterface
        public void close(String resultString) {
            this.listener.close(resultString);
        }

        @JavascriptInterface
        public void openLink(String url) {
            this.listener.openLink(url);
        }

        @JavascriptInterface
        public void onLoadComplete() {
            this.listener.onLoadComplete();
        }


    }
    /**
     * Logs a fixed message through Logger.d, then starts the activity. A null intent is ignored.
     */
    static void safedk_Activity_startActivity(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        activity.startActivity(intent);
    }
}
