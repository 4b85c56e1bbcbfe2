package ba.crypto.rxc.wallet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs ruxcryptod as a managed child process while this foreground
 * service is alive.
 *
 * The daemon is shipped in the app's native library directory as
 * libruxcryptod.so and started by startNodeIfNeeded() as an ordinary
 * ProcessBuilder process.
 */
public class NodeService extends Service {

    private static final String CHANNEL_ID = "rxc_node";
    private static final String TX_CHANNEL_ID = "rxc_tx";
    private static final String PREFS = "rxc_tx_watch";
    private static final String KEY_SEEN = "seen_txids";
    private static final String KEY_SEEDED = "seeded";
    private static final String SETTINGS_PREFS = "rxc_settings";
    private static final String KEY_BACKGROUND_STAKING = "background_staking";

    private static Process sProcess;

    private static final String BOOTSTRAP_URL = "https://downloads.example/rxc-bootstrap.zip";
    private static volatile boolean sBootstrapping = false;
    private ScheduledExecutorService txWatcher;
    private boolean destroyed; // guarded by NodeService.class, as sProcess is

    /** True while a fresh install is downloading/extracting chain data. */
    static boolean isBootstrapping() {
        return sBootstrapping;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, "RXC Node", NotificationManager.IMPORTANCE_LOW));
            nm.createNotificationChannel(new NotificationChannel(
                    TX_CHANNEL_ID, "Incoming transactions", NotificationManager.IMPORTANCE_HIGH));
        }
        Notification notif = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("RXC node running")
                .setContentText("Syncing the regtest chain")
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .build();
        startForeground(1, notif);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Bootstrap download and process startup can take a while — keep
        // them off the main thread.
        new Thread(this::startNodeIfNeeded).start();
        startTxWatcher();
        return START_STICKY;
    }

    /**
     * Polls the daemon for new wallet transactions and pushes incoming RXC as notifications.
     * Main thread only, as onDestroy: the start thread holds this lock through the bootstrap.
     */
    private void startTxWatcher() {
        if (txWatcher != null && !txWatcher.isShutdown()) return;
        txWatcher = Executors.newSingleThreadScheduledExecutor();
        txWatcher.scheduleWithFixedDelay(this::checkForNewTransactions, 15, 20, TimeUnit.SECONDS);
    }

    private void checkForNewTransactions() {
        try {
            Object txsObj = RpcClient.call("listtransactions", new JSONArray().put("*").put(30).put(0));
            if (!(txsObj instanceof JSONArray)) return;
            JSONArray txs = (JSONArray) txsObj;

            SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
            Set<String> seen = new HashSet<>(prefs.getStringSet(KEY_SEEN, new HashSet<>()));
            boolean seeded = prefs.getBoolean(KEY_SEEDED, false);
            boolean changed = false;

            for (int i = 0; i < txs.length(); i++) {
                JSONObject tx = txs.optJSONObject(i);
                if (tx == null) continue;
                String txid = tx.optString("txid", null);
                if (txid == null || seen.contains(txid)) continue;
                seen.add(txid);
                changed = true;
                // Only notify for genuinely new incoming receives after the first
                // run — the first pass just records existing history so we don't
                // re-notify everything that was already there.
                if (seeded && "receive".equals(tx.optString("category"))) {
                    notifyReceived(tx.optDouble("amount", 0), tx.optString("address", ""));
                }
            }

            if (!seeded || changed) {
                // Keep the seen set bounded so it doesn't grow forever.
                if (seen.size() > 500) {
                    List<String> trimmed = new ArrayList<>(seen);
                    // Hash-set order is arbitrary: move the txids still listed last, so they stay seen.
                    for (int i = 0; i < txs.length(); i++) {
                        JSONObject tx = txs.optJSONObject(i);
                        if (tx != null && trimmed.remove(tx.optString("txid"))) trimmed.add(tx.optString("txid"));
                    }
                    seen = new HashSet<>(trimmed.subList(Math.max(0, trimmed.size() - 300), trimmed.size()));
                }
                prefs.edit().putStringSet(KEY_SEEN, seen).putBoolean(KEY_SEEDED, true).apply();
            }
        } catch (Exception ignored) {
            // RPC may be briefly unavailable — just try again on the next poll.
        }
    }

    private void notifyReceived(double amount, String address) {
        String shortAddr = address.length() > 14 ? address.substring(0, 14) + "…" : address;
        Notification notif = new Notification.Builder(this, TX_CHANNEL_ID)
                .setContentTitle("RXC received")
                .setContentText(String.format(Locale.US, "+%.8f RXC from %s", amount, shortAddr))
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setAutoCancel(true)
                .build();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Unique id per notification so multiple in quick succession all show up.
        nm.notify((int) System.currentTimeMillis(), notif);
    }

    /**
     * Waits up to timeoutMs for the daemon process (if any) to fully exit,
     * so a caller can safely relaunch a fresh instance right after.
     */
    static boolean waitForStop(long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            synchronized (NodeService.class) {
                if (sProcess == null) return true;
                try {
                    sProcess.exitValue();
                    sProcess = null;
                    return true;
                } catch (IllegalThreadStateException ignored) {
                    // Still running.
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {}
        }
        return false;
    }

    private synchronized void startNodeIfNeeded() {
        if (sProcess != null) {
            try {
                sProcess.exitValue();
                sProcess = null; // exited already, restart below
            } catch (IllegalThreadStateException stillRunning) {
                return;
            }
        }

        File dataDir = new File(getFilesDir(), "rxcdata");
        dataDir.mkdirs();
        maybeBootstrapChainData(dataDir);

        String nativeDir = getApplicationInfo().nativeLibraryDir;
        String binary = nativeDir + "/libruxcryptod.so";
        File logFile = new File(getFilesDir(), "rxc.log");

        List<String> cmd = new ArrayList<>();
        cmd.add(binary);
        // Fixed CLI flags for the managed regtest chain. -listen=0 accepts no
        // inbound connections; the node connects out to the -addnode peers.
        cmd.add("-regtest");
        cmd.add("-datadir=" + dataDir.getAbsolutePath());
        cmd.add("-listen=0");
        cmd.add("-addnode=203.0.113.10:19993");
        cmd.add("-addnode=203.0.113.10:19994");
        cmd.add("-addnode=203.0.113.10:20004");
        cmd.add("-dip3params=80:90");
        cmd.add("-sporkaddr=RUycmB1r4yMGS3CMUsJSGUS4H881eT3mdM");
        cmd.add("-minsporkkeys=1");
        cmd.add("-rpcuser=rt");
        cmd.add("-rpcpassword=rt");
        cmd.add("-rpcport=19998");
        cmd.add("-printtoconsole");
        // The first start with -txindex reindexes once; the marker file keeps
        // later starts from reindexing again.
        cmd.add("-txindex=1");
        File txMarker = new File(dataDir, ".txindex_built");
        if (!txMarker.exists()) {
            cmd.add("-reindex=1");
            try {
                //noinspection ResultOfMethodCallIgnored
                txMarker.createNewFile();
            } catch (Exception ignored) {}
        }

        try {
            ProcessBuilder pb = new ProcessBuilder(cmd);
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.appendTo(logFile));
            synchronized (NodeService.class) {
                if (destroyed) return; // stopped while bootstrapping: onDestroy found no process
                sProcess = pb.start();
            }
        } catch (Exception e) {
            Log.e("NodeService", "failed to start ruxcryptod", e);
        }
    }

    /**
     * Fetches a chain snapshot into the datadir when it has no block data
     * yet, to avoid syncing the full chain from peers. Never throws: on any
     * failure it logs and lets the daemon fall back to a normal full sync.
     */
    private void maybeBootstrapChainData(File dataDir) {
        File blocksDir = new File(dataDir, "regtest/blocks");
        if (blocksDir.exists() && !(blocksDir.list() == null || blocksDir.list().length == 0)) {
            return; // already has chain data — leave a working install alone
        }
        sBootstrapping = true;
        File zipTmp = new File(getCacheDir(), "rxc-bootstrap.zip");
        try {
            downloadFile(BOOTSTRAP_URL, zipTmp);
            unzip(zipTmp, dataDir);
            // Mark the txindex as built so the daemon doesn't reindex the snapshot.
            //noinspection ResultOfMethodCallIgnored
            new File(dataDir, ".txindex_built").createNewFile();
        } catch (Exception e) {
            Log.w("NodeService", "chain bootstrap failed, falling back to full sync", e);
        } finally {
            //noinspection ResultOfMethodCallIgnored
            zipTmp.delete();
            sBootstrapping = false;
        }
    }

    private static void downloadFile(String urlStr, File dest) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        try (InputStream in = conn.getInputStream();
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        } finally {
            conn.disconnect();
        }
    }

    private static void unzip(File zipFile, File destDir) throws Exception {
        String canonicalDest = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zis.getNextEntry()) != null) {
                File outFile = new File(destDir, entry.getName());
                if (!outFile.getCanonicalPath().startsWith(canonicalDest)) continue; // zip-slip guard
                if (entry.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    outFile.mkdirs();
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null) //noinspection ResultOfMethodCallIgnored
                        parent.mkdirs();
                    try (OutputStream out = new FileOutputStream(outFile)) {
                        int n;
                        while ((n = zis.read(buf)) != -1) out.write(buf, 0, n);
                    }
                }
            }
        }
    }

    /** Whether the node keeps running after the app's task is removed. */
    static boolean isBackgroundStakingEnabled(Context ctx) {
        return ctx.getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE)
                .getBoolean(KEY_BACKGROUND_STAKING, false);
    }

    static void setBackgroundStaking(Context ctx, boolean enabled) {
        ctx.getSharedPreferences(SETTINGS_PREFS, MODE_PRIVATE)
                .edit().putBoolean(KEY_BACKGROUND_STAKING, enabled).apply();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (!isBackgroundStakingEnabled(this)) {
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (txWatcher != null) {
            txWatcher.shutdownNow();
            txWatcher = null;
        }
        synchronized (NodeService.class) {
            destroyed = true;
            if (sProcess != null) {
                sProcess.destroy();
                sProcess = null;
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
