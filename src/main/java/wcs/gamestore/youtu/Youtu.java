package wcs.gamestore.youtu;

import android.graphics.Bitmap;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Face service client. Each call is a blocking JSON POST, so call it off the main thread.
 * Requests carry the app id only: they are not signed, and secretId/secretKey are not used.
 */
public class Youtu {

    private final String appId;
    private final String endpoint;

    /**
     * The system property gamestore.youtu, when set, replaces the endpoint; it ends with "/".
     */
    public Youtu(String appId, String secretId, String secretKey, String endpoint) {
        this.appId = appId;
        this.endpoint = System.getProperty("gamestore.youtu", endpoint);
    }

    /**
     * Registers the face in the bitmap as personId in groupIds; the answer carries face_id.
     */
    public JSONObject NewPerson(Bitmap bitmap, String personId, List<String> groupIds) {
        try {
            JSONObject data = new JSONObject();
            data.put("app_id", appId);
            data.put("image", toBase64Jpeg(bitmap));
            data.put("person_id", personId);
            data.put("group_ids", new JSONArray(groupIds));
            return post("api/newperson", data);
        } catch (IOException | JSONException e) {
            return error(e);
        }
    }

    /**
     * Compares the face in the bitmap with personId's; the answer carries confidence (0-100).
     */
    public JSONObject FaceVerify(Bitmap bitmap, String personId) {
        try {
            JSONObject data = new JSONObject();
            data.put("app_id", appId);
            data.put("image", toBase64Jpeg(bitmap));
            data.put("person_id", personId);
            return post("api/faceverify", data);
        } catch (IOException | JSONException e) {
            return error(e);
        }
    }

    private JSONObject post(String path, JSONObject data) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint + path).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(data.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            in.close();
            return new JSONObject(body.toString("UTF-8"));
        } finally {
            conn.disconnect();
        }
    }

    /**
     * A failed call answers like the service does, with a non-zero errorcode and an errormsg.
     */
    private static JSONObject error(Exception e) {
        JSONObject result = new JSONObject();
        try {
            result.put("errorcode", -1);
            result.put("errormsg", String.valueOf(e));
        } catch (JSONException ignored) {
        }
        return result;
    }

    private static String toBase64Jpeg(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
