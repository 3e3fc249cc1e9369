package app.stamped.tv;

import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

/**
 * 1. TV detection — UiModeManager.getCurrentModeType() == UI_MODE_TYPE_TELEVISION.
 *    We append ` (tv)` (or ` (phone)`) to the WebView user-agent so the
 *    web side can tell the device kind apart.
 * 2. Autoplay policy — `setMediaPlaybackRequiresUserGesture(false)` lets
 *    media start without a user gesture.
 * 3. Recovery loader — if the WebView renderer process goes away, the
 *    activity is recreated and onCreate loads the server URL with a
 *    `recovered=` flag.
 */
public class MainActivity extends BridgeActivity {
    /** Survives activity recreation after onRenderProcessGone. */
    private static String recoveredReason = null;

    private boolean isTv() {
        UiModeManager um = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        return um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean isTv = isTv();
        WebView webView = getBridge().getWebView();

        // Autoplay unblock + UA flag.
        WebSettings settings = webView.getSettings();
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUserAgentString(settings.getUserAgentString() + (isTv ? " (tv)" : " (phone)"));

        // On TV or after a renderer loss, load the server URL with the
        // matching query flags.
        String startUrl = getBridge().getConfig().getServerUrl();
        // Read and clear the static flag together, so the recovery flag is applied to exactly one
        // relaunch and a later ordinary recreation loads without it.
        String reason = recoveredReason;
        recoveredReason = null;
        if ((isTv || reason != null) && startUrl != null && !startUrl.isEmpty()) {
            String separator = startUrl.endsWith("/") ? "" : "/";
            String query = isTv ? "?tv=1" : "?";
            String withFlags = startUrl + separator + query;
            if (reason != null) {
                withFlags += (isTv ? "&" : "") + "recovered=" + reason;
            }
            webView.loadUrl(withFlags);
        }

        // Register renderer-gone listener. If it fires, we detach and destroy
        // the WebView and recreate the activity so the stored recoveredReason
        // triggers the flagged relaunch.
        getBridge().addWebViewListener(new WebViewListener() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // A null detail or a non-crash exit is reported as "oom".
                recoveredReason = detail != null && detail.didCrash() ? "crash" : "oom";
                // Failures while tearing down the dead WebView are swallowed so that recreate
                // below still runs.
                try {
                    if (view.getParent() instanceof ViewGroup) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                    view.destroy();
                } catch (Exception ignored) {}
                // The static field keeps its value across recreate because only the renderer
                // process was lost, not the app process.
                runOnUiThread(MainActivity.this::recreate);
                return true; // handled — don't let the default crash surface
            }
        });

        // External-link interface.
        //
        // We gate the native bridge on path + host to keep the interface from
        // becoming a generic "open this link in the browser" sink: only
        // `/pair` and `/pair/*` on the configured server origin get
        // forwarded to ACTION_VIEW.
        final Uri serverOrigin = startUrl != null && !startUrl.isEmpty() ? Uri.parse(startUrl) : null;
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void openExternal(String targetUrl) {
                if (serverOrigin == null || targetUrl == null) return;
                Uri target = Uri.parse(targetUrl);
                boolean sameOrigin = serverOrigin.getScheme() != null &&
                    serverOrigin.getScheme().equals(target.getScheme()) &&
                    serverOrigin.getHost() != null &&
                    serverOrigin.getHost().equalsIgnoreCase(target.getHost()) &&
                    serverOrigin.getPort() == target.getPort();
                if (!sameOrigin) return;
                String path = target.getPath();
                if (path == null) return;
                // "/pairing" is rejected, while "/pair/" and "/pair/x" are accepted.
                if (!(path.equals("/pair") || path.startsWith("/pair/"))) return;
                // JavascriptInterface methods run on a WebView background thread, so startActivity
                // is posted to the UI thread.
                runOnUiThread(() -> {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, target);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        startActivity(intent);
                    } catch (ActivityNotFoundException ignored) {
                        // Nothing to handle the intent — silently drop.
                    }
                });
            }
        }, "StampedNative");

        // Back-button routing.
        //
        // Let the page handle back first via window.__stampedBack, then
        // WebView history, then exit the app.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                webView.evaluateJavascript(
                    "(function(){try{return !!(window.__stampedBack&&window.__stampedBack());}catch(e){return false;}})()",
                    value -> {
                        // evaluateJavascript hands back the result as JSON text, so a true return
                        // arrives as the string "true".
                        if ("true".equals(value)) return;
                        if (webView.canGoBack()) {
                            webView.goBack();
                            return;
                        }
                        finish();
                    }
                );
            }
        });
    }
}
