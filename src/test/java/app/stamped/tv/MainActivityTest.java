/*
 * Robolectric tests that launch MainActivity in phone or TV UI mode and check its WebView: the URL
 * it loads, its user agent and autoplay setting, its launcher entries, recovery after the renderer
 * dies, pairing links opened through the JavaScript bridge, and back handling. Each test calls
 * launch first, because the other helpers read the activity through the shared app field that
 * launch sets.
 */
package app.stamped.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.NoServiceWorkers.class)
public class MainActivityTest {
    /**
     * Base for every expected URL; a TV launch is expected to add "/?tv=1".
     */
    private static final String SERVER = "http://localhost:8080";
    /**
     * Replaced by each launch, so helpers always act on the most recently built activity.
     */
    private ActivityController<MainActivity> app;

    /** The host has no WebView provider: service workers get a controller that does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Settings come back null and the client setter ignores its argument, so
            // service-worker calls during setup get an object instead of failing.
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    private ShadowWebView launch(boolean tv) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        // Both the WebView package and the UI mode are set before buildActivity, because setup()
        // runs onCreate with whatever they hold at that moment.
        ShadowWebView.setCurrentWebViewPackage(webView);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UiModeManager.class))
            .setCurrentModeType(tv ? Configuration.UI_MODE_TYPE_TELEVISION : Configuration.UI_MODE_TYPE_NORMAL);
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return shadowOf(webView());
    }

    private WebView webView() {
        return app.get().getBridge().getWebView();
    }

    /** Also prints what the WebView loaded: the README's start runs this test. */
    @Test
    public void launchOnPhoneAndTv() {
        // Each pass builds a fresh activity, so the launcher checks after the loop run against the
        // TV one.
        for (String device : new String[] {"phone", "tv"}) {
            String url = launch(device.equals("tv")).getLastLoadedUrl();
            WebSettings settings = webView().getSettings();
            System.out.println(device + ": loaded " + url + ", user agent " + settings.getUserAgentString());
            assertEquals(device.equals("tv") ? SERVER + "/?tv=1" : SERVER, url);
            // The user agent must end with the device name in parentheses, such as " (tv)".
            assertTrue(settings.getUserAgentString().endsWith(" (" + device + ")"));
            assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        }
        PackageManager pm = app.get().getPackageManager();
        // Both the normal launcher and the leanback launcher must resolve to this activity.
        assertEquals(app.get().getComponentName(), pm.getLaunchIntentForPackage("app.stamped.tv").getComponent());
        assertEquals(app.get().getComponentName(), pm.getLeanbackLaunchIntentForPackage("app.stamped.tv").getComponent());
        assertEquals(R.drawable.tv_banner, app.get().getApplicationInfo().banner);
    }

    private String loseRenderer(Boolean crashed) {
        WebView dead = webView();
        // A null argument passes a null detail, covering a callback that arrives without a reason.
        RenderProcessGoneDetail detail = crashed == null ? null : new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return crashed; }
            @Override public int rendererPriorityAtExit() { return 0; }
        };
        // The client must report the loss as handled, then destroy and detach the dead WebView,
        // before recreation.
        assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, detail));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        assertNull(dead.getParent());
        shadowOf(Looper.getMainLooper()).idle(); // the activity is recreated
        return shadowOf(webView()).getLastLoadedUrl();
    }

    @Test
    public void lostRendererRecreatesTheActivityWithTheReasonOnce() {
        launch(false);
        // A crash appends recovered=crash; the following plain recreate loads the bare URL, so the
        // reason is sent only once.
        assertEquals(SERVER + "/?recovered=crash", loseRenderer(true));
        app.recreate();
        assertEquals(SERVER, shadowOf(webView()).getLastLoadedUrl());
        // When didCrash is false, the reason is oom.
        assertEquals(SERVER + "/?recovered=oom", loseRenderer(false));
        launch(true);
        // With a null detail the reason is also oom, and it is appended with & after the TV
        // parameter.
        assertEquals(SERVER + "/?tv=1&recovered=oom", loseRenderer(null));
    }

    private Intent openExternal(String url) throws Exception {
        // Called through reflection, so the test needs only the object registered under
        // "StampedNative".
        Object page = shadowOf(webView()).getJavascriptInterface("StampedNative");
        page.getClass().getMethod("openExternal", String.class).invoke(page, url);
        return shadowOf(app.get()).getNextStartedActivity();
    }

    @Test
    public void onlyPairingLinksOnTheServerOpen() throws Exception {
        launch(false);
        for (String url : new String[] {SERVER + "/pair", SERVER + "/pair/AB12"}) {
            Intent intent = openExternal(url);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
            assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
        }
        // Rejected in turn: another host, another port, the https scheme, a path that merely
        // starts with /pair, and null.
        for (String url : new String[] {"http://example.com:8080/pair", "http://localhost:9090/pair",
                "https://localhost:8080/pair", SERVER + "/pairing", null}) {
            assertNull(url, openExternal(url));
        }
        // With this set, starting an intent that no activity resolves fails, so a valid link must
        // still start nothing.
        shadowOf(app.get().getApplication()).checkActivities(true); // no app can open the link
        assertNull(openExternal(SERVER + "/pair"));
    }

    @Test
    public void backAsksThePageThenTheHistoryThenFinishes() {
        ShadowWebView webView = launch(false);
        webView.setCanGoBack(true);
        // The page answers true to the first press, which consumes it, and false to the second,
        // which falls back to goBack; hence exactly one goBack.
        for (String answer : new String[] {"true", "false"}) {
            app.get().getOnBackPressedDispatcher().onBackPressed();
            webView.getLastEvaluatedJavascriptCallback().onReceiveValue(answer);
        }
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(app.get().isFinishing());
        // With no history left and the page declining, back finishes the activity.
        webView.setCanGoBack(false);
        app.get().getOnBackPressedDispatcher().onBackPressed();
        webView.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(app.get().isFinishing());
    }
}
