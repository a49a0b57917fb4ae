/*
 * Drives GDPRConsentManager in a Robolectric activity the same way the app does: showDialog places
 * a full-screen overlay holding a WebView on the content view, and the page's calls are replayed
 * by reflection on the object registered as "jsInterface". The RecordingWebView shadow captures
 * every loadUrl, including the javascript: URLs the manager pushes back into the page, so their
 * order can be asserted. Choices are saved only by the page's close call, and a fresh manager
 * reads the same saved values.
 */
package jp.co.miririo.gdpr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

/**
 * ../shared/JOBS.md の各ジョブを、アプリが呼ぶのと同じ形で確かめます。
 * ページからの呼び出しは WebView に登録された jsInterface を通します。
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GDPRConsentManagerTest.RecordingWebView.class)
public class GDPRConsentManagerTest {

    /**
     * Compared by exact string equality with what setServices receives, so it has to match the
     * text in the services.json asset character for character.
     */
    private static final String SERVICES = "[{\"key\":\"admob\",\"name\":\"AdMob\"},{\"key\":\"unity\",\"name\":\"Unity Ads\"}]";
    private static final String URL = "file:///android_asset/consent.html";

    /** loadUrl をすべて記録する WebView のシャドウ */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per WebView, because each shadow belongs to one WebView instance; a WebView
         * created by a second showDialog starts with an empty list.
         */
        final List<String> urls = new ArrayList<String>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            urls.add(url);
            // Delegating keeps ShadowWebView's own record, so getLastLoadedUrl still works
            // alongside this list.
            super.loadUrl(url);
        }
    }

    private Activity activity;
    private ViewGroup content;
    private final List<String> loggedPages = new ArrayList<String>();
    private final List<String> closedWith = new ArrayList<String>();
    /**
     * Collects callbacks in arrival order, which lets the tests show that close is forwarded even
     * when its JSON cannot be parsed.
     */
    private final GDPRConsentManager.GDPRCallbackListener listener = new GDPRConsentManager.GDPRCallbackListener() {
        @Override
        public void logPage(String page) {
            loggedPages.add(page);
        }

        @Override
        public void close(String resultJsonStr) {
            closedWith.add(resultJsonStr);
        }
    };

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so android.R.id.content
        // exists before showDialog adds to it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    private GDPRConsentManager show(GDPRConsentManager manager) {
        // The tests expect these arguments to come back as setAppName('Mission') and
        // showFirstPage('page2').
        manager.showDialog("Mission", 2, URL, listener);
        return manager;
    }

    private FrameLayout overlay() {
        // Assumes the overlay is the last child of the content view; the tests check that a second
        // showDialog leaves the child count unchanged.
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    private WebView webView() {
        // Call only while a dialog is open: after close the overlay has no children, so
        // getChildAt(0) gives null.
        return (WebView) overlay().getChildAt(0);
    }

    private List<String> loadedUrls() {
        // Shadow.extract returns RecordingWebView because the class-level @Config registers it as
        // the WebView shadow.
        return ((RecordingWebView) Shadow.extract(webView())).urls;
    }

    /** ページが jsInterface のメソッドを呼ぶのと同じように呼びます */
    private void page(String method, String... args) throws Exception {
        Object jsInterface = Shadows.shadowOf(webView()).getJavascriptInterface("jsInterface");
        Class<?>[] types = new Class<?>[args.length];
        // Every bridge method takes only Strings, so the argument types are all String.class; with
        // no args the array is empty and the no-argument method is found.
        Arrays.fill(types, String.class);
        Method m = jsInterface.getClass().getMethod(method, types);
        // Lets invoke succeed even if the interface object's class is not public. Exceptions
        // thrown by the method arrive wrapped in InvocationTargetException.
        m.setAccessible(true);
        m.invoke(jsInterface, (Object[]) args);
    }

    @Test
    public void readsServicesAsset_missingAssetIsLoggedNotThrown() throws Exception {
        show(new GDPRConsentManager(activity, "services.json"));
        // Services are pushed into the page only after it reports that it has finished loading.
        page("onLoadComplete");
        assertTrue(loadedUrls().contains("javascript:setServices(" + SERVICES + ")"));

        new GDPRConsentManager(activity, "missing.json");
        // get(0) assumes this error is the first log under the tag in this test; Robolectric
        // clears ShadowLog between tests.
        assertEquals(Log.ERROR, ShadowLog.getLogsForTag("GDPRConsentManager").get(0).type);
    }

    @Test
    public void showDialogAddsFullScreenWebView_againReplacesIt() {
        int before = content.getChildCount();
        GDPRConsentManager manager = show(new GDPRConsentManager(activity, "services.json"));

        assertEquals(before + 1, content.getChildCount());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay().getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay().getLayoutParams().height);
        assertEquals(View.VISIBLE, overlay().getVisibility());
        assertEquals(1, overlay().getChildCount());
        WebView first = webView();
        assertTrue(first.getSettings().getJavaScriptEnabled());
        assertNotNull(Shadows.shadowOf(first).getJavascriptInterface("jsInterface"));
        assertEquals(URL, Shadows.shadowOf(first).getLastLoadedUrl());

        // Showing again replaces the overlay's WebView and destroys the old one, rather than
        // stacking a second overlay.
        show(manager);
        assertEquals(before + 1, content.getChildCount());
        assertEquals(1, overlay().getChildCount());
        assertNotSame(first, webView());
        assertTrue(Shadows.shadowOf(first).wasDestroyCalled());
    }

    @Test
    public void onLoadCompleteFillsPage() throws Exception {
        GDPRConsentManager manager = show(new GDPRConsentManager(activity, "services.json"));
        // Saves admob=1 first, so the reopened page also receives setServiceStatus for the saved
        // value.
        page("close", "{\"admob\":1}");
        show(manager);
        page("onLoadComplete");

        // The list belongs to the second WebView, so it starts with the page URL, followed by the
        // name, services, first page and saved statuses in that order.
        assertEquals(Arrays.asList(URL,
                "javascript:setAppName('Mission')",
                "javascript:setServices(" + SERVICES + ")",
                "javascript:showFirstPage('page2')",
                "javascript:setServiceStatus('admob', 1)"), loadedUrls());
    }

    @Test
    public void logPageReachesListener() throws Exception {
        show(new GDPRConsentManager(activity, "services.json"));
        page("logPage", "page3");
        assertEquals(Arrays.asList("page3"), loggedPages);
    }

    @Test
    public void closeSavesChoicesAndClosesDialog_badJsonSavesNothingButCloses() throws Exception {
        GDPRConsentManager manager = show(new GDPRConsentManager(activity, "services.json"));
        WebView shown = webView();
        // Unparseable JSON still tears the dialog down (WebView destroyed, overlay emptied and
        // GONE), but no choice is saved.
        page("close", "{not json");
        assertTrue(Shadows.shadowOf(shown).wasDestroyCalled());
        assertFalse(manager.hasSavedData());
        assertEquals(0, overlay().getChildCount());
        assertEquals(View.GONE, overlay().getVisibility());

        show(manager);
        page("close", "{\"admob\":1,\"unity\":2}");
        assertEquals(1, manager.getPrivacyValue("admob"));
        assertEquals(2, manager.getPrivacyValue("unity"));
        assertEquals(0, overlay().getChildCount());
        assertEquals(View.GONE, overlay().getVisibility());
        // The listener receives the raw string each time, whether or not it parsed.
        assertEquals(Arrays.asList("{not json", "{\"admob\":1,\"unity\":2}"), closedWith);
    }

    @Test
    public void openLinkStartsViewIntent() throws Exception {
        show(new GDPRConsentManager(activity, "services.json"));
        page("openLink", "https://example.com/privacy");

        // getNextStartedActivity pops the intent that openLink started on the activity.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("https://example.com/privacy"), intent.getData());
    }

    @Test
    public void hasSavedDataOnlyAfterClose() throws Exception {
        GDPRConsentManager manager = new GDPRConsentManager(activity, "services.json");
        assertFalse(manager.hasSavedData());
        show(manager);
        page("close", "{\"admob\":1}");
        assertTrue(manager.hasSavedData());
    }

    @Test
    public void getPrivacyValueReadsSavedChoiceOrNone() throws Exception {
        show(new GDPRConsentManager(activity, "services.json"));
        page("close", "{\"unity\":2}");

        // A new manager reads the choice saved by the earlier one, so the storage is not per
        // instance; a key never saved reads as 0.
        GDPRConsentManager next = new GDPRConsentManager(activity, "services.json");
        assertEquals(2, next.getPrivacyValue("unity"));
        assertEquals(0, next.getPrivacyValue("admob"));
    }
}
