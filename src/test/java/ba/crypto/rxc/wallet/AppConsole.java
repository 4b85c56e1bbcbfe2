package ba.crypto.rxc.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, not a test: runs the app under Robolectric, its Android host here, with the daemon
 * stand-in from stubs/, and hands TauriBridge the calls typed on standard input, one a line
 * (see README). It does the host's part only; the tests drive the app through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    MainActivity activity;
    WebView webView;
    TauriBridge bridge;
    ServiceController<NodeService> node;
    private ShadowActivity.IntentForResult lastForResult;
    private String lastJs;
    private int toasts, notifications, startId, calls;
    private final StringBuilder shown = new StringBuilder();

    @Test
    public void run() throws Exception {
        start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.isBlank()) line(line.trim());
        }
        stop();
    }

    /** Launches MainActivity, as Android would, with the daemon where Android extracts native libraries. */
    void start() throws Exception {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath();
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.webView);
        bridge = (TauriBridge) shadowOf(webView).getJavascriptInterface("TauriBridge");
        settle(0);
        awaitNode();
    }

    /** Waits until the daemon that NodeService started answers. */
    void awaitNode() throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                RpcClient.call("getblockchaininfo", new JSONArray());
                print("node up");
                return;
            } catch (Exception notYet) {
                Thread.sleep(200);
            }
        }
        print("node not up: " + new File(activity.getFilesDir(), "rxc.log"));
    }

    /** Stops the node service as Android would when the app ends, and waits for the daemon to exit. */
    void stop() {
        activity.stopService(new Intent(activity, NodeService.class));
        settle(0);
        awaitStop();
    }

    /** Waits until the daemon no longer answers: NodeService forgets the process as soon as it destroys it. */
    boolean awaitStop() {
        for (int i = 0; i < 200; i++) {
            try {
                RpcClient.call("getnetworkinfo", new JSONArray());
            } catch (Exception gone) {
                return true;
            }
            sleep();
        }
        return false;
    }

    /** Runs one typed line and returns what it showed. */
    String line(String line) throws Exception {
        shown.setLength(0);
        print("> " + line);
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "invoke":
                String[] cmd = rest.split("\\s+", 2);
                bridge.invoke(String.valueOf(++calls), cmd[0], cmd.length > 1 ? cmd[1] : "{}");
                break;
            case "getBackgroundStaking": print(String.valueOf(bridge.getBackgroundStaking())); return shown.toString();
            case "setBackgroundStaking": bridge.setBackgroundStaking(Boolean.parseBoolean(rest)); return shown.toString();
            case "getClipboardText": print(bridge.getClipboardText()); return shown.toString();
            case "openUrl": bridge.openUrl(rest); break;
            case "scanQr": bridge.scanQr(); break;
            case "backupWallet": bridge.backupWallet(); break;
            case "restoreWallet": bridge.restoreWallet(); break;
            case "reply":
                if (lastForResult == null) throw new IllegalStateException("no activity waits for a result");
                Intent data = new Intent().putExtra("SCAN_RESULT", rest)
                        .setData(rest.startsWith("/") ? Uri.fromFile(new File(rest)) : Uri.parse(rest));
                shadowOf(activity).receiveResult(lastForResult.intent, Activity.RESULT_OK, data);
                lastForResult = null;
                break;
            default: print("unknown line"); return shown.toString();
        }
        settle(30000);
        return shown.toString();
    }

    /** Runs the main looper until the app shows something, or maxMs pass, then a little longer. */
    private void settle(long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        int before = shown.length();
        do {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            while (!looper.isIdle()) {
                looper.runOneTask();
                report();
            }
            report();
            if (shown.length() > before) end = Math.min(end, System.currentTimeMillis() + 300);
            sleep();
        } while (System.currentTimeMillis() < end);
    }

    /** Prints what reached the user, and runs NodeService as Android would for the intents the app sent. */
    private void report() {
        ShadowApplication app = shadowOf(activity.getApplication());
        if (app.getNextStoppedService() != null && node != null) {
            node.destroy();
            node = null;
        }
        for (Intent i; (i = app.getNextStartedService()) != null; ) {
            if (node == null) node = Robolectric.buildService(NodeService.class, i).create();
            node.withIntent(i).startCommand(0, ++startId);
        }
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        if (js != lastJs && js != null) print("page: " + js); // by identity: the same script twice is two calls
        lastJs = js;
        for (Intent i; (i = app.getNextStartedActivity()) != null; ) print("activity: " + i);
        ShadowActivity.IntentForResult forResult = shadowOf(activity).getNextStartedActivityForResult();
        if (forResult != null) lastForResult = forResult;
        if (ShadowToast.shownToastCount() > toasts) print("toast: " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
        var all = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        for (Notification n : all.subList(Math.min(notifications, all.size()), all.size())) {
            print("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        notifications = all.size();
    }

    private void print(String text) {
        System.out.println(text);
        shown.append(text).append('\n');
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
    }
}
