package net.caldetra.mea;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.network.ServerUrl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** What the backend stand-in keeps, read with a GET as another device of the user would. */
final class StandInCalls {
    private StandInCalls() {
    }

    /** The ids of one list of the logged-in user's data in a convention, e.g. "person_favorites". */
    static List<String> userDataList(String convention, String key) throws Exception {
        String sid = SessionController.getInstance().getLoginData().getIdentifier();
        JSONArray ids = new JSONObject(get("/conference/api/user-data/" + convention + "/" + sid)).getJSONObject("data").getJSONArray(key);
        List<String> result = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            result.add(ids.getString(i));
        }
        return result;
    }

    static String get(String path) throws Exception {
        try (InputStream in = new URL(System.getProperty(ServerUrl.PROPERTY) + path).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
