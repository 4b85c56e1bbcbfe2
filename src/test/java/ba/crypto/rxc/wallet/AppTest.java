/*
 * Robolectric tests that drive the app through AppConsole: @Before launches the activity and waits
 * for the daemon, and @After stops the service and waits for the daemon to exit. Bridge commands
 * are typed as console lines, and their replies are parsed from the printed __resolveInvoke
 * script. Direct RpcClient calls set up chain state, such as mined blocks and incoming payments,
 * which the commands then report. A static https handler serves the snapshot field, so each test
 * decides whether the bootstrap download succeeds.
 */
package ba.crypto.rxc.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** One test a job of DESIGN.md, then the rules they rest on; the daemon is the stand-in NodeService starts. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** What the stand-in download server serves for NodeService's bootstrap URL; null fails the download. */
    static byte[] snapshot;

    static {
        // A JVM accepts only one URL stream handler factory, so it is installed once in the static
        // initializer. Returning null for every protocol but https keeps the default handlers,
        // including the http that RpcClient uses.
        URL.setURLStreamHandlerFactory(p -> !p.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected java.net.URLConnection openConnection(URL u) {
                // connect and disconnect do nothing, so getInputStream is the only point where a
                // request succeeds or fails.
                return new HttpURLConnection(u) {
                    @Override public void connect() {}
                    @Override public void disconnect() {}
                    @Override public boolean usingProxy() { return false; }
                    @Override public InputStream getInputStream() throws IOException {
                        // A test that holds the AppTest.class lock blocks the download here,
                        // keeping NodeService in its bootstrapping phase until the lock is
                        // released.
                        synchronized (AppTest.class) { // a test holds it to keep the download going
                            // A null snapshot or any other host fails the download with
                            // IOException.
                            if (snapshot == null || !u.getHost().equals("downloads.example")) throw new IOException("offline");
                            return new java.io.ByteArrayInputStream(snapshot);
                        }
                    }
                };
            }
        });
    }

    /**
     * "rx" plus 16 repetitions of "ab" gives a 34-character address that the wallet does not own.
     */
    private static final String OTHER = "rx" + "ab".repeat(16);

    private final AppConsole app = new AppConsole();

    @Before
    public void start() throws Exception {
        // Reset before start, so a snapshot left by an earlier test cannot feed this test's node
        // start.
        snapshot = null;
        app.start();
    }

    @After
    public void stop() {
        app.stop();
    }

    /** Runs a bridge command as the page does; returns [id, ok, payload] as the page gets them. */
    private JSONArray invoke(String cmd, String args) throws Exception {
        String out = app.line("invoke " + cmd + " " + args);
        // Given the script __resolveInvoke("1",false,"Unknown command: fly"), the start offset
        // skips the 16-character prefix and the end is the last ')'. Wrapping the rest in brackets
        // yields ["1",false,"Unknown command: fly"], which parses as a JSONArray. Using the last
        // ')' keeps payloads that contain ')' intact.
        return new JSONArray("[" + out.substring(out.lastIndexOf("__resolveInvoke(") + 16, out.lastIndexOf(')')) + "]");
    }

    /** The payload of a command that must succeed. */
    private String ok(String cmd, String args) throws Exception {
        JSONArray answer = invoke(cmd, args);
        // On failure the assertion message is the whole answer, so the error payload is shown.
        assertTrue(answer.toString(), answer.getBoolean(1));
        return answer.getString(2);
    }

    /** What the daemon's latest start printed: its arguments, then a line a request. */
    private String lastStart() throws IOException {
        String log = Files.readString(new File(app.activity.getFilesDir(), "rxc.log").toPath());
        // The log collects every start, and cutting at the last "args:" keeps only the latest one.
        return log.substring(log.lastIndexOf("args:"));
    }

    /** Pays the wallet from an output that isn't its own: the wallet's payment to OTHER, spent again. */
    private static String payFromOutside(String address, double amount) throws Exception {
        // Output 0 of this payment is taken to be the one to OTHER. Spending it to address with
        // amount 2.5 leaves 0.5 of the 3 with no output. The new transaction's input then resolves
        // to OTHER, as txFromResolvesInputsToSenderAddressesAndSkipsCoinbase expects.
        String paid = (String) rpc("sendtoaddress", OTHER, 3);
        return (String) rpc("sendrawtransaction", rpc("createrawtransaction",
                new JSONArray().put(new JSONObject().put("txid", paid).put("vout", 0)), new JSONObject().put(address, amount)));
    }

    private static Object rpc(String method, Object... params) throws Exception {
        // The varargs array becomes the JSON params list, so rpc("listunspent", 1) sends [1].
        return RpcClient.call(method, new JSONArray(params));
    }

    @Test
    public void appStartShowsPageWithBridgeAndStartsNode() throws Exception {
        assertEquals("file:///android_asset/index.html", shadowOf(app.webView).getLastLoadedUrl());
        assertTrue(new String(app.activity.getAssets().open("index.html").readAllBytes()).contains("TauriBridge.invoke"));
        assertTrue(app.webView.getSettings().getJavaScriptEnabled());
        assertTrue(app.bridge != null);
        // The daemon answering with chain "regtest" shows that NodeService's process is up and
        // reachable over RPC.
        assertEquals("regtest", ((JSONObject) rpc("getblockchaininfo")).getString("chain"));
    }

    @Test
    public void nodeServiceRunsDaemonWithFixedFlagsAndReindexesOnFirstStartOnly() throws Exception {
        assertEquals("RXC node running", shadowOf(app.node.get()).getLastForegroundNotification()
                .extras.getString("android.title"));
        assertTrue(lastStart().contains("-regtest -datadir=" + new File(app.activity.getFilesDir(), "rxcdata")
                + " -listen=0 -addnode=203.0.113.10:19993"));
        // -reindex=1 is expected here because @Before gives each test a first start.
        assertTrue(lastStart().contains("-rpcport=19998 -printtoconsole -txindex=1 -reindex=1"));
        assertTrue(new JSONObject(ok("node_status", "{}")).getBoolean("up"));

        assertTrue(new JSONObject(ok("stop_node", "{}")).getBoolean("stopped"));
        assertTrue(app.awaitStop());
        JSONObject down = new JSONObject(ok("node_status", "{}"));
        assertFalse(down.getBoolean("up"));
        // Once the daemon has exited, node_status reports the refused connection as its error
        // rather than failing the command.
        assertTrue(down.getString("error").contains("refused"));
        assertFalse(down.getBoolean("bootstrapping"));

        assertTrue(new JSONObject(ok("start_node", "{}")).getBoolean("started"));
        app.awaitNode();
        // A restart on the same datadir must not reindex again.
        assertFalse(lastStart().contains("-reindex"));
    }

    @Test
    public void bootstrapUnzipsSnapshotIntoEmptyDatadirWithZipSlipGuard() throws Exception {
        ok("stop_node", "{}");
        assertTrue(app.awaitStop());
        File data = new File(app.activity.getFilesDir(), "rxcdata");
        // Reverse path order deletes files before the directories that hold them, leaving no
        // datadir behind.
        Files.walk(data.toPath()).sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String name : new String[] {"regtest/blocks/blk00000.dat", "../slipped.dat"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write("snapshot".getBytes());
            }
        }
        snapshot = zip.toByteArray();
        // While this lock is held the download blocks in getInputStream, so stop_node arrives
        // during bootstrap. The download finishes only after the block exits.
        synchronized (AppTest.class) {
            ok("start_node", "{}");
            ok("stop_node", "{}");
        }
        Thread.sleep(1000);
        // waitForStop(1) succeeding after the pause shows that no daemon was started once the
        // interrupted bootstrap ended.
        assertTrue(NodeService.waitForStop(1)); // no daemon starts once the service stopped while bootstrapping
        ok("start_node", "{}");
        app.awaitNode();
        assertEquals("snapshot", Files.readString(new File(data, "regtest/blocks/blk00000.dat").toPath()));
        assertFalse(new File(app.activity.getFilesDir(), "slipped.dat").exists());
        assertTrue(new File(data, ".txindex_built").exists());
        assertFalse(lastStart().contains("-reindex"));
        assertFalse(new File(app.activity.getCacheDir(), "rxc-bootstrap.zip").exists());
    }

    /**
     * Counts every posted notification with that title, not just new ones, so repeated
     * notifications for one payment would show as more than 1.
     */
    private long received() {
        return shadowOf(app.activity.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "RXC received".equals(String.valueOf(n.extras.getCharSequence("android.title")))).count();
    }

    @Test
    public void txWatcherRecordsHistoryFirstThenNotifiesIncomingPayment() throws Exception {
        String mine = (String) rpc("getnewaddress", "");
        rpc("generatetoaddress", 2, mine);
        // The wait lets the watcher mark itself seeded, so the two coinbase outputs count as
        // history and raise no notification.
        Thread.sleep(16000);
        assertTrue(app.activity.getSharedPreferences("rxc_tx_watch", 0).getBoolean("seeded", false));
        assertEquals(0, received());
        payFromOutside(mine, 2.5);
        // Polls for up to 300 × 100 ms, about 30 s.
        for (int i = 0; i < 300 && received() == 0; i++) Thread.sleep(100);
        assertEquals(1, received());
    }

    @Test
    public void removingTaskStopsServiceUnlessBackgroundStakingIsOn() throws Exception {
        app.line("setBackgroundStaking true");
        assertTrue(app.line("getBackgroundStaking").contains("true"));
        app.node.get().onTaskRemoved(null);
        assertFalse(shadowOf(app.node.get()).isStoppedBySelf());
        app.line("setBackgroundStaking false");
        app.node.get().onTaskRemoved(null);
        assertTrue(shadowOf(app.node.get()).isStoppedBySelf());
    }

    @Test
    public void overviewCommandsReportWalletAndChain() throws Exception {
        rpc("generatetoaddress", 3, rpc("getnewaddress", ""));
        JSONObject dashboard = new JSONObject(ok("dashboard", "{}"));
        // Three blocks give a balance of 30, that is 10 per block, with all three outputs unspent.
        assertEquals(30, dashboard.getJSONObject("wallet").getDouble("balance"), 0);
        assertEquals(3, dashboard.getJSONObject("chain").getInt("blocks"));
        assertEquals(3, dashboard.getJSONArray("unspent").length());
        // count 2 caps the list at two of the three transactions.
        assertEquals(2, new JSONObject(ok("overview", "{\"count\":2}")).getJSONArray("transactions").length());
        assertEquals(30, new JSONObject(ok("wallet_info", "{}")).getDouble("balance"), 0);
        assertEquals(3, new JSONObject(ok("chain_info", "{}")).getInt("headers"));
        assertFalse(new JSONObject(ok("staking_info", "{}")).getBoolean("enabled"));
        assertEquals(3, new JSONArray(ok("list_unspent", "{}")).length());
        assertEquals("{}", ok("masternodes", "{}"));
        JSONArray page = new JSONArray(ok("transactions", "{\"count\":1,\"skip\":1}"));
        // With 3 blocks the transactions have 3, 2 and 1 confirmations, so skipping one and taking
        // one gives 2 in either listing order.
        assertEquals(2, page.getJSONObject(0).getInt("confirmations"));
    }

    @Test
    public void sendToReturnsTxid() throws Exception {
        rpc("generatetoaddress", 1, rpc("getnewaddress", ""));
        String txid = new JSONObject(ok("send_to", "{\"address\":\"" + OTHER + "\",\"amount\":2.5}")).getString("txid");
        JSONObject sent = ((JSONObject) rpc("getrawtransaction", txid, true)).getJSONArray("vout").getJSONObject(0);
        assertEquals(2.5, sent.getDouble("value"), 0);
    }

    @Test
    public void receiveAddressesAreMadeListedAndValidated() throws Exception {
        String address = ok("new_address", "{\"label\":\"rent\"}");
        JSONObject listed = new JSONArray(ok("list_addresses", "{}")).getJSONObject(0);
        assertEquals(address, listed.getString("address"));
        assertEquals("rent", listed.getString("label"));
        assertTrue(new JSONObject(ok("validate_address", "{\"address\":\"" + address + "\"}")).getBoolean("ismine"));
        // A malformed address yields isvalid false as a normal payload, not a failed command.
        assertFalse(new JSONObject(ok("validate_address", "{\"address\":\"nope\"}")).getBoolean("isvalid"));
    }

    @Test
    public void txFromResolvesInputsToSenderAddressesAndSkipsCoinbase() throws Exception {
        String mine = (String) rpc("getnewaddress", "");
        rpc("generatetoaddress", 1, mine);
        // listunspent with a minimum of 1 confirmation returns only the mined coinbase output at
        // this point.
        String coinbase = ((JSONArray) rpc("listunspent", 1)).getJSONObject(0).getString("txid");
        String incoming = payFromOutside(mine, 2);
        assertEquals("[\"" + OTHER + "\"]", ok("tx_from", "{\"txid\":\"" + incoming + "\"}"));
        // A coinbase transaction spends no earlier outputs, so it has no sender addresses.
        assertEquals("[]", ok("tx_from", "{\"txid\":\"" + coinbase + "\"}"));
    }

    @Test
    public void walletSecurityEncryptsUnlocksLocksAndChangesPassphrase() throws Exception {
        rpc("generatetoaddress", 1, rpc("getnewaddress", ""));
        assertTrue(new JSONObject(ok("encrypt_wallet", "{\"passphrase\":\"pw\"}")).getBoolean("ok"));
        // The freshly encrypted wallet starts locked, so a send must fail.
        assertFalse(invoke("send_to", "{\"address\":\"" + OTHER + "\",\"amount\":1}").getBoolean(1));
        ok("unlock", "{\"passphrase\":\"pw\",\"seconds\":60}");
        assertTrue(new JSONObject(ok("wallet_info", "{}")).getLong("unlocked_until") > 0);
        ok("lock_wallet", "{}");
        assertEquals(0, new JSONObject(ok("wallet_info", "{}")).getLong("unlocked_until"));
        ok("change_passphrase", "{\"oldPass\":\"pw\",\"newPass\":\"pw2\"}");
        // After the change the old passphrase is refused and only the new one unlocks.
        assertFalse(invoke("unlock", "{\"passphrase\":\"pw\"}").getBoolean(1));
        ok("unlock", "{\"passphrase\":\"pw2\"}");
    }

    @Test
    public void setStakingTurnsStakingOn() throws Exception {
        assertEquals("true", ok("set_staking", "{\"on\":true}"));
        assertTrue(new JSONObject(ok("staking_info", "{}")).getBoolean("enabled"));
    }

    @Test
    public void rpcCallPassesMethodAndParams() throws Exception {
        String address = ok("new_address", "{}");
        JSONArray hashes = new JSONArray(ok("rpc_call", "{\"method\":\"generatetoaddress\",\"params\":[2,\"" + address + "\"]}"));
        JSONObject chain = new JSONObject(ok("rpc_call", "{\"method\":\"getblockchaininfo\"}"));
        assertEquals(hashes.getString(1), chain.getString("bestblockhash"));
    }

    @Test
    public void errorsReachThePageWithTheirMessage() throws Exception {
        // The id is "1" because each test has its own console, whose call counter starts at zero.
        assertEquals("[\"1\",false,\"Unknown command: fly\"]", invoke("fly", "{}").toString());
        assertEquals("Not available on the Android build.", invoke("ssh_test", "{}").getString(2));
        assertEquals("Method not found", invoke("rpc_call", "{\"method\":\"nope\"}").getString(2));
        assertEquals("Invalid RXC address", invoke("send_to", "{\"address\":\"x\",\"amount\":1}").getString(2));
    }

    @Test
    public void scanQrHandsScannedTextToPage() throws Exception {
        assertTrue(app.line("scanQr").contains("com.google.zxing.client.android.SCAN"));
        // The reply text travels as SCAN_RESULT and reaches the page JSON-quoted.
        assertTrue(app.line("reply rxscanned").contains("page: window.__onQrScanned(\"rxscanned\")"));
    }

    @Test
    public void backupWritesWalletToPickedFile() throws Exception {
        String address = (String) rpc("getnewaddress", "");
        assertTrue(app.line("backupWallet").contains("CREATE_DOCUMENT"));
        File picked = new File(app.activity.getFilesDir(), "picked.dat");
        // An absolute path in the reply becomes a file Uri, so the activity writes the backup to a
        // real file.
        assertTrue(app.line("reply " + picked).contains("toast: Wallet backed up"));
        assertTrue(Files.readString(picked.toPath()).contains(address));
    }

    @Test
    public void restorePutsPickedWalletInPlaceAndRestartsNode() throws Exception {
        String kept = (String) rpc("getnewaddress", "");
        File backup = new File(app.activity.getFilesDir(), "backup.dat");
        // The backup is taken directly through RPC before lost is made, so restoring it must keep
        // kept and drop lost.
        rpc("backupwallet", backup.getPath());
        String lost = (String) rpc("getnewaddress", "");
        assertTrue(app.line("restoreWallet").contains("OPEN_DOCUMENT"));
        assertTrue(app.line("reply " + backup).contains("toast: Wallet restored"));
        // Restore restarts the service, so the test waits for the new daemon before querying it.
        app.awaitNode();
        String addresses = rpc("listreceivedbyaddress", 0, true).toString();
        assertTrue(addresses.contains(kept));
        assertFalse(addresses.contains(lost));
    }

    @Test
    public void clipboardTextReachesPage() throws Exception {
        app.activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "rxpasted"));
        assertTrue(app.line("getClipboardText").contains("rxpasted"));
    }

    @Test
    public void openUrlStartsActionView() throws Exception {
        String out = app.line("openUrl https://example.org/tx");
        // The printed Intent must show both the VIEW action and the requested host.
        assertTrue(out, out.contains("act=android.intent.action.VIEW") && out.contains("example.org"));
    }
}
