package ba.crypto.rxc.wallet;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON-RPC 1.0 client for the daemon that NodeService runs, on the loopback
 * port and with the credentials it hands the daemon.
 */
final class RpcClient {

    private static final String URL = "http://127.0.0.1:19998/";
    private static final String AUTH = "Basic "
            + Base64.getEncoder().encodeToString("rt:rt".getBytes(StandardCharsets.UTF_8));

    private RpcClient() {}

    /** Returns the call's result as org.json gives it; throws with the daemon's error message. */
    static Object call(String method, JSONArray params) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(URL).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(60000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Authorization", AUTH);
        conn.setRequestProperty("Content-Type", "application/json");
        JSONObject request = new JSONObject()
                .put("jsonrpc", "1.0").put("id", "rxc").put("method", method).put("params", params);
        try {
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = conn.getResponseCode();
            // The daemon answers an RPC error with an HTTP error status and the error in the body.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String body = in == null ? "" : readAll(in);
            if (!body.trim().startsWith("{")) throw new Exception("HTTP " + code + " from node");
            JSONObject response = new JSONObject(body);
            JSONObject error = response.optJSONObject("error");
            if (error != null) throw new Exception(error.optString("message", error.toString()));
            return response.opt("result");
        } finally {
            conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws Exception {
        try (InputStream is = in) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = is.read(chunk)) != -1) buf.write(chunk, 0, n);
            return buf.toString("UTF-8");
        }
    }
}
