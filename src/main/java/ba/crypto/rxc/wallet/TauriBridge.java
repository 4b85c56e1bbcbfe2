/*
 * Lets JavaScript in the WebView drive the wallet node. invoke() takes a call id, a command name
 * and a JSON argument string, runs dispatch() on a thread pool, and resolve() posts the outcome
 * back to the page on the main looper as a window.__resolveInvoke call. dispatch() maps each
 * command name to one or more RpcClient calls, wrapping some results in small JSON objects, while
 * start_node and stop_node start or stop NodeService through the context. The other
 * JavascriptInterface methods either return a value to JS at once or post UI work to MainActivity
 * on the main thread.
 */
package ba.crypto.rxc.wallet;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JavaScript bridge for the WebView UI.
 *
 * invoke() is fire-and-forget from JS: the JS side passes a unique call id,
 * this runs the RpcClient call (or special command) off the main thread,
 * then delivers the result back by calling window.__resolveInvoke(id, ok,
 * payloadJson) on the main thread.
 */
public class TauriBridge {

    /**
     * Result scripts are evaluated in this WebView, and resolve() only touches it from the main
     * handler.
     */
    private final WebView webView;
    private final Context context;
    /**
     * A cached pool gives each concurrent invoke its own thread, so one slow command, such as
     * tx_from with many inputs, does not hold up the others.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Main-looper handler. JavascriptInterface methods run on a WebView background thread, so
     * WebView calls and activity launches are posted here.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The UI flow methods only act when this context is a MainActivity; with any other context
     * they do nothing.
     */
    TauriBridge(WebView webView, Context context) {
        this.webView = webView;
        this.context = context;
    }

    @JavascriptInterface
    public void invoke(String callId, String cmd, String argsJson) {
        // invoke returns to JS at once. The answer arrives later through resolve() with the same
        // call id, so responses can come back in any order and only the id ties each one to its
        // call.
        executor.execute(() -> {
            try {
                // A null or empty argument string becomes an empty object, so commands use their
                // optX defaults; malformed JSON throws and is reported as a failure.
                JSONObject args = new JSONObject(argsJson == null || argsJson.isEmpty() ? "{}" : argsJson);
                Object result = dispatch(cmd, args);
                // The result is turned into a string and then quoted, so the payload is always a
                // JS string literal. A JSON object arrives as its JSON text, which the page must
                // parse, and a null result arrives as the text "null".
                String payloadJson = JSONObject.quote(String.valueOf(result));
                resolve(callId, true, payloadJson);
            } catch (Exception e) {
                // Some exceptions carry no message; toString() still gives at least the class
                // name.
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                resolve(callId, false, JSONObject.quote(message));
            }
        });
    }

    /** Launches the activity's QR scanner. */
    @JavascriptInterface
    public void scanQr() {
        // Launching the scanner is UI work, so it is posted to the main thread rather than run on
        // the bridge thread.
        main.post(() -> {
            if (context instanceof MainActivity) {
                ((MainActivity) context).launchQrScanner();
            }
        });
    }

    /** Toggle for keeping the node running when the app is closed. */
    @JavascriptInterface
    public void setBackgroundStaking(boolean enabled) {
        // Writes the flag that NodeService.onTaskRemoved reads to decide whether to stop itself.
        NodeService.setBackgroundStaking(context, enabled);
    }

    @JavascriptInterface
    public boolean getBackgroundStaking() {
        // The boolean goes straight back to JS as the return value, not through __resolveInvoke.
        return NodeService.isBackgroundStakingEnabled(context);
    }

    /** Starts the activity's wallet backup flow. */
    @JavascriptInterface
    public void backupWallet() {
        main.post(() -> {
            if (context instanceof MainActivity) {
                ((MainActivity) context).launchBackupFlow();
            }
        });
    }

    /** Starts the activity's wallet restore flow. */
    @JavascriptInterface
    public void restoreWallet() {
        main.post(() -> {
            if (context instanceof MainActivity) {
                ((MainActivity) context).launchRestoreFlow();
            }
        });
    }

    /** Reads the system clipboard as text, or "" if there is none. */
    @JavascriptInterface
    public String getClipboardText() {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // No clipboard service, no clip, or an empty clip all return "" rather than null.
            if (cm == null || !cm.hasPrimaryClip() || cm.getPrimaryClip().getItemCount() <= 0) return "";
            // coerceToText turns non-text items, such as URIs, into text where it can.
            CharSequence text = cm.getPrimaryClip().getItemAt(0).coerceToText(context);
            return text != null ? text.toString() : "";
        } catch (Exception e) {
            // Any exception also returns "", so JS gets a string in every case.
            return "";
        }
    }

    /** Opens a URL with an ACTION_VIEW intent. */
    @JavascriptInterface
    public void openUrl(String url) {
        // Starting the activity is posted to the main thread; a failure there is swallowed, and JS
        // gets no result either way.
        main.post(() -> {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception ignored) {
                // No activity can handle the URL — not fatal.
            }
        });
    }

    private void resolve(String callId, boolean ok, String payloadJson) {
        // callId is quoted into a JS string, ok becomes a bare true or false, and payloadJson must
        // already be a valid JS expression, which invoke() ensures by quoting it. For example, id
        // 7, ok true and payload "abc" give window.__resolveInvoke("7",true,"abc").
        String js = "window.__resolveInvoke(" + JSONObject.quote(callId) + "," + ok + "," + payloadJson + ")";
        // evaluateJavascript has to run on the main thread. The callback is null, so whatever the
        // page function returns is dropped.
        main.post(() -> webView.evaluateJavascript(js, null));
    }

    /**
     * Whatever this returns, invoke() reports as success; any exception thrown here becomes a
     * failure carrying its message.
     */
    private Object dispatch(String cmd, JSONObject args) throws Exception {
        switch (cmd) {
            case "dashboard": {
                JSONObject out = new JSONObject();
                // The staking, wallet and chain calls are required, and a failure in any of them
                // fails the whole dashboard.
                out.put("staking", RpcClient.call("getstakinginfo", new JSONArray()));
                out.put("wallet", RpcClient.call("getwalletinfo", new JSONArray()));
                out.put("chain", RpcClient.call("getblockchaininfo", new JSONArray()));
                // Unspent outputs and sporks are optional: on error they are set to JSON null so
                // the dashboard still loads.
                try {
                    out.put("unspent", RpcClient.call("listunspent", new JSONArray().put(1)));
                } catch (Exception e) {
                    out.put("unspent", JSONObject.NULL);
                }
                try {
                    out.put("sporks", RpcClient.call("spork", new JSONArray().put("show")));
                } catch (Exception e) {
                    out.put("sporks", JSONObject.NULL);
                }
                return out;
            }
            case "masternodes":
                // On error this returns JSON null, which invoke() reports as a success with the
                // payload "null".
                try {
                    return RpcClient.call("masternodelist", new JSONArray().put("json"));
                } catch (Exception e) {
                    return JSONObject.NULL;
                }
            case "send_to": {
                JSONArray p = new JSONArray();
                p.put(args.optString("address"));
                // If amount is missing, optDouble gives NaN, which JSONArray.put rejects with a
                // JSONException, so the call fails before it reaches the node.
                p.put(args.optDouble("amount"));
                p.put(args.optString("comment", ""));
                // The fourth positional parameter is always sent as an empty string.
                p.put("");
                Object txid = RpcClient.call("sendtoaddress", p);
                JSONObject out = new JSONObject();
                out.put("txid", txid);
                return out;
            }
            case "new_address": {
                String label = args.optString("label", "");
                return RpcClient.call("getnewaddress", new JSONArray().put(label));
            }
            case "list_addresses":
                // Minimum confirmations 0 and include-empty true, so addresses that never received
                // anything are listed too.
                return RpcClient.call("listreceivedbyaddress", new JSONArray().put(0).put(true));
            case "validate_address":
                return RpcClient.call("validateaddress", new JSONArray().put(args.optString("address")));
            case "staking_info":
                return RpcClient.call("getstakinginfo", new JSONArray());
            case "wallet_info":
                return RpcClient.call("getwalletinfo", new JSONArray());
            case "chain_info":
                return RpcClient.call("getblockchaininfo", new JSONArray());
            case "list_unspent":
                return RpcClient.call("listunspent", new JSONArray().put(1));
            case "tx_from": {
                // Sender "from" isn't on the tx itself (that has the *receiving*
                // address) — resolve it by looking up each non-coinbase input's
                // previous output.
                String txid = args.getString("txid");
                // The true flag asks for the decoded transaction, whose vin and vout arrays are
                // read below.
                Object rawObj = RpcClient.call("getrawtransaction", new JSONArray().put(txid).put(true));
                JSONArray from = new JSONArray();
                if (!(rawObj instanceof JSONObject)) return from;
                JSONArray vin = ((JSONObject) rawObj).optJSONArray("vin");
                if (vin == null) return from;
                for (int i = 0; i < vin.length(); i++) {
                    JSONObject in = vin.optJSONObject(i);
                    // Coinbase inputs have no previous output to look up.
                    if (in == null || in.has("coinbase")) continue;
                    String prevTxid = in.optString("txid", null);
                    // -1 marks a missing vout, so that input is skipped along with one that has no
                    // txid.
                    int prevVout = in.optInt("vout", -1);
                    if (prevTxid == null || prevVout < 0) continue;
                    try {
                        // One extra RPC per input. Looking up arbitrary previous transactions
                        // depends on the transaction index that NodeService enables with
                        // -txindex=1.
                        Object prevRaw = RpcClient.call("getrawtransaction", new JSONArray().put(prevTxid).put(true));
                        if (!(prevRaw instanceof JSONObject)) continue;
                        JSONArray pvout = ((JSONObject) prevRaw).optJSONArray("vout");
                        if (pvout == null || prevVout >= pvout.length()) continue;
                        JSONObject prevOut = pvout.optJSONObject(prevVout);
                        JSONObject scriptPubKey = prevOut == null ? null : prevOut.optJSONObject("scriptPubKey");
                        String addr = null;
                        if (scriptPubKey != null) {
                            // Tries a single address field first and falls back to the first entry
                            // of an addresses array.
                            addr = scriptPubKey.optString("address", null);
                            if (addr == null) {
                                JSONArray addrs = scriptPubKey.optJSONArray("addresses");
                                if (addrs != null && addrs.length() > 0) addr = addrs.optString(0, null);
                            }
                        }
                        if (addr != null) {
                            boolean dup = false;
                            // A linear duplicate check keeps first-seen order; two inputs spending
                            // outputs of the same address add one entry.
                            for (int j = 0; j < from.length(); j++) if (addr.equals(from.optString(j))) { dup = true; break; }
                            if (!dup) from.put(addr);
                        }
                    } catch (Exception ignored) { /* prevout may be missing — skip */ }
                }
                return from;
            }
            case "unlock": {
                JSONArray p = new JSONArray();
                p.put(args.optString("passphrase"));
                // The unlock lasts 60 seconds unless seconds is given; stakingOnly is passed as
                // the third parameter.
                p.put(args.optLong("seconds", 60));
                p.put(args.optBoolean("stakingOnly", false));
                RpcClient.call("walletpassphrase", p);
                JSONObject ok = new JSONObject();
                ok.put("ok", true);
                return ok;
            }
            case "lock_wallet": {
                RpcClient.call("walletlock", new JSONArray());
                JSONObject ok = new JSONObject();
                ok.put("ok", true);
                return ok;
            }
            case "set_staking":
                // A missing on flag defaults to false, which turns staking off.
                return RpcClient.call("setstaking", new JSONArray().put(args.optBoolean("on", false)));
            case "overview": {
                // Wallet summary (balance + recent txs).
                int count = args.optInt("count", 12);
                JSONObject out = new JSONObject();
                out.put("wallet", RpcClient.call("getwalletinfo", new JSONArray()));
                out.put("chain", RpcClient.call("getblockchaininfo", new JSONArray()));
                try {
                    // listtransactions with "*", count and skip 0 returns the count most recent
                    // entries, 12 by default.
                    out.put("transactions", RpcClient.call("listtransactions", new JSONArray().put("*").put(count).put(0)));
                } catch (Exception e) {
                    // A failed transaction list gives an empty array rather than failing the whole
                    // overview.
                    out.put("transactions", new JSONArray());
                }
                return out;
            }
            case "transactions": {
                // Paged from JS via count/skip.
                int count = args.optInt("count", 50), skip = args.optInt("skip", 0);
                // With count 50 and skip 100, for example, this returns entries 101 to 150
                // counting back from the newest, which is the third page.
                return RpcClient.call("listtransactions", new JSONArray().put("*").put(count).put(skip));
            }
            case "encrypt_wallet": {
                Object msg = RpcClient.call("encryptwallet", new JSONArray().put(args.optString("passphrase")));
                JSONObject out = new JSONObject();
                out.put("ok", true);
                out.put("message", msg);
                return out;
            }
            case "change_passphrase": {
                JSONArray p = new JSONArray();
                p.put(args.optString("oldPass"));
                p.put(args.optString("newPass"));
                RpcClient.call("walletpassphrasechange", p);
                JSONObject ok = new JSONObject();
                ok.put("ok", true);
                return ok;
            }
            case "rpc_call": {
                // getString throws when method is absent, which fails the call; params are
                // optional and default to an empty array.
                String method = args.getString("method");
                JSONArray params = args.optJSONArray("params");
                if (params == null) params = new JSONArray();
                return RpcClient.call(method, params);
            }
            case "node_status": {
                JSONObject out = new JSONObject();
                try {
                    Object chain = RpcClient.call("getblockchaininfo", new JSONArray());
                    // Both calls must succeed for up to be true; if either fails, the catch branch
                    // reports the node as down.
                    Object net = RpcClient.call("getnetworkinfo", new JSONArray());
                    out.put("up", true);
                    out.put("managed", true);
                    out.put("chain", chain);
                    out.put("network", net);
                } catch (Exception e) {
                    out.put("up", false);
                    out.put("managed", true);
                    // managed is true in both branches, and exited is always JSON null here.
                    out.put("exited", JSONObject.NULL);
                    out.put("error", e.getMessage());
                    // Lets the UI tell a bootstrapping node apart from a dead one.
                    out.put("bootstrapping", NodeService.isBootstrapping());
                }
                return out;
            }
            case "start_node": {
                Intent i = new Intent(context, NodeService.class);
                // From Android O on, the service is started with startForegroundService, and
                // NodeService calls startForeground in its onCreate.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(i);
                } else {
                    context.startService(i);
                }
                JSONObject out = new JSONObject();
                // started only means the start request was sent; the daemon launches later on
                // NodeService's own thread, possibly after a bootstrap download.
                out.put("started", true);
                return out;
            }
            case "stop_node": {
                // stopped only reports that the request was sent; the daemon may still be exiting,
                // and NodeService.waitForStop can poll for that.
                context.stopService(new Intent(context, NodeService.class));
                JSONObject out = new JSONObject();
                out.put("stopped", true);
                return out;
            }
            case "ssh_test":
            case "ssh_install":
                // These commands are recognized but always fail on Android, so the page gets this
                // message instead of Unknown command.
                throw new Exception("Not available on the Android build.");
            default:
                throw new Exception("Unknown command: " + cmd);
        }
    }
}
