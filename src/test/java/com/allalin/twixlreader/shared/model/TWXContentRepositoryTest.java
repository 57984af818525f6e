package com.allalin.twixlreader.shared.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;

import com.allalin.twixlreader.TWXAppDriver;
import com.allalin.twixlreader.shared.core.TWXTasks;
import com.allalin.twixlreader.shared.distributionplatform.TWXApplicationAPITask;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;
import com.sun.net.httpserver.HttpServer;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The content repository after project loads shaped like the platform's application answer, on the Realm replacement. */
@RunWith(RobolectricTestRunner.class)
public class TWXContentRepositoryTest {

    private static final String PROJECT = "{'id':'p-demo','projectId':'p-demo','supportedOrientations':'all','subscriptionType':'none',"
            + "'navBarBackgroundColor':'FFFFFF','navBarForegroundColor':'000000','navBarTintColor':'007AFF','appTintColor':'007AFF'}";
    private static final String COLLECTION = "{'id':'c1','projectId':'p-demo','title':'Home','isRoot':true,'isFree':true,"
            + "'openCollectionAs':'browse','collectionStyleId':'cs','sortMode':'title-asc'}";

    private HttpServer server;
    private String answer;

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String item(String id, String title) {
        return "{'id':'" + id + "','projectId':'p-demo','collectionId':'c1','cellStyleId':'cell','contentType':'article',"
                + "'title':'" + title + "','tocTitleText':'" + title + "','status':'published','showInBrowse':true,"
                + "'showInDetail':true,'isFree':true,'coverImageUrl':'http://localhost/c.png','createdOn':1}";
    }

    private void load(Context context, String collection, String... items) {
        answer = ("{'project':" + PROJECT + ",'collections':[" + collection + "],'items':[" + String.join(",", items) + "]}")
                .replace('\'', '"');
        final String[] message = {"pending"};
        TWXApplicationAPITask.reloadProject("p-demo", context, m -> message[0] = m);
        TWXAppDriver.waitFor(10, () -> !"pending".equals(message[0]));
        assertNull(message[0]);
    }

    private static List<String> titles(Context context) {
        Realm realm = Realm.getDefaultInstance();
        List<String> titles = new ArrayList<>();
        for (TWXContentItem item : TWXContentRepository.allContentItemsForCollectionId("c1", context, realm)) {
            titles.add(item.getTitle());
        }
        realm.close();
        return titles;
    }

    @Test
    public void importUpdatesCleansUpSortsAndKeepsItsData() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                Uri.parse(TWXReaderSettings.apiUrlString(context)).getPort()), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        TWXAppDriver.freshInstall();
        TWXTasks.performStartupTasks(context);

        load(context, COLLECTION, item("a", "beta"), item("b", "Alpha"), item("c", "gamma"));
        assertEquals(Arrays.asList("Alpha", "beta", "gamma"), titles(context));

        Realm realm = Realm.getDefaultInstance();
        TWXContentItem alpha = TWXContentRepository.contentItemById("b", context, realm);
        // A reload that renames one item with only its changed keys, drops another, and sorts by title descending.
        load(context, COLLECTION.replace("title-asc", "title-desc"), item("a", "beta"),
                "{'id':'b','projectId':'p-demo','collectionId':'c1','title':'delta'}");
        assertSame(alpha, TWXContentRepository.contentItemById("b", context, realm));
        assertEquals("delta", alpha.getTitle());
        assertEquals("cell", alpha.getCellStyleId());
        assertNull(TWXContentRepository.contentItemById("c", context, realm));
        assertEquals(Arrays.asList("delta", "beta"), titles(context));

        realm.close();

        // A relaunch: a fresh store that reads the file written on commit.
        final File relaunch = new File(context.getCacheDir(), "relaunch");
        relaunch.mkdirs();
        RealmConfiguration configuration = Realm.getDefaultInstance().getConfiguration();
        Files.copy(new File(configuration.getPath()).toPath(), new File(relaunch, "default.realm").toPath());
        Realm.init(new ContextWrapper(context) {
            @Override
            public File getFilesDir() {
                return relaunch;
            }
        });
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().schemaVersion(TWXContentRepository.schemaVersion()).build());
        realm = Realm.getDefaultInstance();
        TWXContentItem reread = TWXContentRepository.contentItemById("b", context, realm);
        assertNotSame(alpha, reread);
        assertEquals("delta", reread.getTitle());
        realm.close();
        assertEquals(Arrays.asList("delta", "beta"), titles(context));
        Realm.init(context);
        Realm.setDefaultConfiguration(configuration);
    }
}
