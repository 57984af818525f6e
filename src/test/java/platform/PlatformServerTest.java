package platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.allalin.twixlreader.TWXAppDriver;
import com.allalin.twixlreader.shared.kits.TWXHttpKit;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The platform replacement, asked as the app asks it (TWXHttpKit over OkHttp): its rules and refusals. */
@RunWith(RobolectricTestRunner.class)
public class PlatformServerTest {

    private final String api = TWXReaderSettings.apiUrlString(RuntimeEnvironment.getApplication());
    private final OkHttpClient client = new OkHttpClient();

    @After
    public void stopPlatform() {
        PlatformServer.stop();
    }

    private Response post(String action, String... keysAndValues) throws Exception {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return client.newCall(TWXHttpKit.postRequest(action.startsWith("http") ? action : api + action, form, null, "")).execute();
    }

    private static void assertRefused(int status, Response response) throws Exception {
        assertEquals(status, response.code());
        assertTrue(new JSONObject(response.body().string()).has("error"));
    }

    @Test
    public void servesProjectAndPackagesAndRefusesWhatItDoesNotKnow() throws Exception {
        TWXAppDriver.startPlatform();
        assertRefused(404, post("application/p-unknown"));
        assertRefused(404, post("download/p-demo/i-unknown"));
        assertRefused(401, post("login", "username", "reviewer@example.org", "password", "wrong"));
        assertRefused(400, post("report-a-problem", "email", "", "report_text", "It crashes"));

        String url = new JSONObject(post("download/p-demo/i-html").body().string()).getString("url");
        Response zip = client.newCall(TWXHttpKit.getRequest(url)).execute();
        byte[] bytes = zip.body().bytes();
        assertEquals(String.valueOf(bytes.length), zip.header("Content-Length"));
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            boolean index = false;
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                index |= entry.getName().equals("index.html");
            }
            assertTrue("index.html at the zip's root", index);
        }
    }

    @Test
    public void entitlementsSignInKnowsOnlyTheAccountsATestAdds() throws Exception {
        TWXAppDriver.startPlatform();
        String signin = api.replace("/api/2/", "/entitlements/p-demo?do=signin");
        assertRefused(401, post(signin, "username", "member", "password", "secret"));

        PlatformServer.addEntitlementsAccount("member", "secret");
        assertRefused(401, post(signin, "username", "member", "password", "wrong"));
        String token = new JSONObject(post(signin, "username", "member", "password", "secret").body().string()).getString("token");
        JSONObject project = new JSONObject(post("application/p-demo", "entitlement_token", token).body().string());
        assertEquals(token, project.getJSONObject("entitlements").getString("token"));
        assertTrue(!new JSONObject(post("application/p-demo", "entitlement_token", "forged").body().string()).has("entitlements"));
    }
}
