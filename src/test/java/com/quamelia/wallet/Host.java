package com.quamelia.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric, which a device has and the JVM lacks: a WebView provider.
 * As a shadow it gives ServiceWorkerController a plain instance; start() reports a WebView package
 * and starts MainActivity as Android does; call() reaches a plugin method as the page does.
 */
@Implements(ServiceWorkerController.class)
public class Host {
    @Implementation protected static ServiceWorkerController getInstance() { return new ServiceWorkerController() { @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; } @Override public void setServiceWorkerClient(ServiceWorkerClient client) {} }; }
    static ActivityController<MainActivity> start() { PackageInfo webView = new PackageInfo(); webView.packageName = "com.google.android.webview"; webView.versionName = "130.0.6723.58"; ShadowWebView.setCurrentWebViewPackage(webView); return Robolectric.buildActivity(MainActivity.class).setup(); }
    /**
     * The answer fills in later: the resolved data, or {error: {message}} for a rejection.
     */
    static JSObject call(MainActivity activity, String plugin, String method, JSObject data) throws Exception { JSObject answer = new JSObject(); Bridge bridge = activity.getBridge(); MessageHandler page = new MessageHandler(bridge, bridge.getWebView(), null) { @Override public void sendResponseMessage(PluginCall call, PluginResult success, PluginResult error) { try { JSObject result = error != null ? new JSObject().put("error", new JSObject(error.toString())) : new JSObject(success == null ? "{}" : success.toString()); for (java.util.Iterator<String> keys = result.keys(); keys.hasNext(); ) { String key = keys.next(); answer.put(key, result.get(key)); } } catch (Exception e) { throw new IllegalStateException(e); } } }; bridge.getPlugin(plugin).invoke(method, new PluginCall(page, plugin, "1", method, data)); shadowOf(Looper.getMainLooper()).idle(); return answer; }
}
