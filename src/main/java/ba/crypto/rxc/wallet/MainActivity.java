/*
 * Shows the bundled wallet page in a JavaScript-enabled WebView with a TauriBridge registered as
 * TauriBridge, and starts NodeService in the foreground. The bridge calls the three launch
 * methods, and each starts another activity for a result under its own request code.
 * onActivityResult routes each reply back: scanned text goes into the page through
 * window.__onQrScanned, while backup and restore run on a worker thread and report by toast.
 */
package ba.crypto.rxc.wallet;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Hosts the wallet page in a WebView, with TauriBridge attached, and starts the node. */
public class MainActivity extends Activity {

    /**
     * onActivityResult tells the three flows apart only by these codes, so they must stay
     * distinct.
     */
    private static final int REQUEST_SCAN = 1;
    private static final int REQUEST_BACKUP = 2;
    private static final int REQUEST_RESTORE = 3;

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // A JavaScript interface becomes visible to a page only from its next load, so it is added
        // before loadUrl.
        webView.addJavascriptInterface(new TauriBridge(webView, this), "TauriBridge");
        webView.loadUrl("file:///android_asset/index.html");
        startForegroundService(new Intent(this, NodeService.class));
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU). Request code
        // 0 is never checked, so startup goes on whatever the user answers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
    }

    void launchQrScanner() {
        try {
            startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_SCAN);
        } catch (ActivityNotFoundException e) {
            // If no app handles the scan action, the user sees this toast and the page gets no
            // callback.
            Toast.makeText(this, "No QR scanner app installed", Toast.LENGTH_LONG).show();
        }
    }

    void launchBackupFlow() {
        Intent pick = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/octet-stream")
                .putExtra(Intent.EXTRA_TITLE, "wallet.dat");
        startActivityForResult(pick, REQUEST_BACKUP);
    }

    void launchRestoreFlow() {
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        startActivityForResult(pick, REQUEST_RESTORE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or picker ends here, so the page and the wallet file are left
        // untouched.
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_SCAN) {
            String text = data.getStringExtra("SCAN_RESULT");
            // JSONObject.quote turns the scanned text into a quoted, escaped JS string literal, so
            // quotes in a QR code cannot break the script.
            webView.evaluateJavascript("window.__onQrScanned(" + JSONObject.quote(text) + ")", null);
        } else if (requestCode == REQUEST_BACKUP || requestCode == REQUEST_RESTORE) {
            Uri uri = data.getData();
            boolean backup = requestCode == REQUEST_BACKUP;
            // RPC and file copies stay off the main thread.
            new Thread(() -> {
                String message;
                try {
                    if (backup) backupTo(uri); else restoreFrom(uri);
                    message = backup ? "Wallet backed up" : "Wallet restored";
                } catch (Exception e) {
                    message = (backup ? "Backup failed: " : "Restore failed: ") + e.getMessage();
                }
                // message is assigned in two branches and so is not effectively final; the lambda
                // needs this final copy.
                String toast = message;
                runOnUiThread(() -> Toast.makeText(this, toast, Toast.LENGTH_LONG).show());
            }).start();
        }
    }

    private void backupTo(Uri uri) throws Exception {
        // The daemon writes its backup to a plain file path in the cache, and that file is then
        // streamed to the picked content Uri. The finally block deletes the cache copy on success
        // and on failure.
        File copy = new File(getCacheDir(), "wallet-backup.dat");
        try {
            RpcClient.call("backupwallet", new JSONArray().put(copy.getAbsolutePath()));
            try (InputStream in = new FileInputStream(copy);
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                copy(in, out);
            }
        } finally {
            //noinspection ResultOfMethodCallIgnored
            copy.delete();
        }
    }

    private void restoreFrom(Uri uri) throws Exception {
        RpcClient.call("stop", new JSONArray());
        // If the node does not stop within the wait, this throws before the wallet file is
        // touched, and the service is not restarted.
        if (!NodeService.waitForStop(30000)) throw new Exception("the node did not stop");
        File wallet = new File(getFilesDir(), "rxcdata/regtest/wallet.dat");
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(wallet)) {
            copy(in, out);
        }
        // This is reached only after the copy succeeds; a failed copy leaves the node stopped.
        startForegroundService(new Intent(this, NodeService.class));
    }

    /**
     * Copies in 8 KB chunks until read returns -1; it neither flushes nor closes, which the
     * callers' try-with-resources do.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
    }
}
