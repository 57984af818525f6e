/*
 * Stores a named Mustache template in Realm and renders it to a file for a single content item.
 * renderWithContentItemId looks up the item through TWXContentRepository and reads the item's
 * local index.json. It builds a string-to-string scope map from that JSON plus the item's own
 * fields, compiles this template's data, and writes the output to the index file in the same local
 * folder. Failures are logged rather than thrown, so a caller cannot tell whether rendering
 * happened.
 */
package com.allalin.twixlreader.shared.model.realm;

import android.content.Context;

import com.github.mustachejava.DefaultMustacheFactory;
import com.github.mustachejava.MustacheFactory;
import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.TWXContentTemplateRealmProxyInterface;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TWXContentTemplate extends RealmObject implements TWXContentTemplateRealmProxyInterface {

    /**
     * The primary key: it is unique and non-null.
     */
    @PrimaryKey
    @Required
    private String id;

    /**
     * Indexed because templates are looked up by name. The name is also passed to Mustache as the
     * template's name when it is compiled.
     */
    @Index
    private String name;

    /**
     * The Mustache template source that renderWithContentItemId compiles.
     */
    private String data;

    @Index
    private String projectId;
    private TWXProject project;

    private String checksum;

    private String sessionId;

    public TWXContentTemplate() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public void setId(String id) { realmSet$id(id); }
    public String getId() { return realmGet$id(); }

    public void setName(String name) { realmSet$name(name); }
    public String getName() { return realmGet$name(); }

    public void setData(String data) { realmSet$data(data); }
    public String getData() { return realmGet$data(); }

    public void setProjectId(String projectId) { realmSet$projectId(projectId); }
    public String getProjectId() { return realmGet$projectId(); }

    public void setProject(TWXProject project) { realmSet$project(project); }
    public TWXProject getProject() { return realmGet$project(); }

    public void setChecksum(String checksum) { realmSet$checksum(checksum); }
    public String getChecksum() { return realmGet$checksum(); }

    public void setSessionId(String sessionId) { realmSet$sessionId(sessionId); }
    public String getSessionId() { return realmGet$sessionId(); }

    /**
     * Does nothing if no content item has this id, or if its local index.json is absent. The realm
     * argument is only passed on to the repository lookup, so it must be usable on the calling
     * thread.
     */
    public void renderWithContentItemId(String contentItemId, Context context, Realm realm) {
        TWXContentItem contentItem = TWXContentRepository.contentItemById(contentItemId, context, realm);
        if (contentItem != null) {
            try {
                // Both paths resolve inside the item's own local folder: the JSON data is read
                // from one, and the rendered output is written to the other.
                String dataPath = contentItem.localFolderPath("index.json", context);
                String indexPath = contentItem.localFolderPath(TWXAppConstants.kIndexFileName, context);

                // Without the data file there is nothing to render from, so no output file is
                // written and no error is logged.
                if (TWXFileKit.fileExists(dataPath)) {

                    Map<String, String> scopes = new HashMap<String, String>();

                    JSONObject jsonObject = TWXFileKit.readJsonObjectFromFile(dataPath);
                    Iterator<String> itr = jsonObject.keys();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        Object value = jsonObject.get(key);
                        // Only string values become scopes. Numbers, booleans, objects and arrays
                        // are skipped, so for example {"pages":3} adds nothing to the map.
                        if (value instanceof String) {
                            scopes.put(key, (String)value);
                        }
                        // image_urls itself is an array, so the string check above skips it; its
                        // first element is exposed as cover_image_url instead. For
                        // ["a.jpg","b.jpg"] the scope gets cover_image_url = "a.jpg", and an empty
                        // array adds nothing.
                        if (key.equalsIgnoreCase("image_urls")) {
                            JSONArray images = jsonObject.getJSONArray("image_urls");
                            if (images.length() > 0) {
                                String coverImageUrl = images.getString(0);
                                scopes.put("cover_image_url", coverImageUrl);
                            }
                        }
                    }

                    // These are put after the JSON loop, so the content item's own values replace
                    // any same-named keys read from index.json.
                    scopes.put("title", contentItem.getTitle());
                    scopes.put("tagline", contentItem.getTagline());
                    scopes.put("author", contentItem.getAuthor());
                    scopes.put("category", contentItem.getCategory());
                    scopes.put("article_url", contentItem.getArticleUrl());

                    // Opening a FileOutputStream truncates any existing output file. With no
                    // charset given, OutputStreamWriter uses the platform default, which is UTF-8
                    // on Android.
                    Writer writer = new OutputStreamWriter(new FileOutputStream(new File(indexPath)));
                    MustacheFactory mf = new DefaultMustacheFactory();
                    // A new factory is made on every call, so compiled templates are not cached
                    // between renders.
                    mf.compile(new StringReader(getData()), getName()).execute(writer, scopes);
                    writer.close();

                }
            } catch(Exception e) {
                // Every failure, including JSON parsing and file I/O errors, ends here and is only
                // logged with the item id.
                TWXLogger.error("Failed to render content item: " + contentItemId, e);
            }
        }
    }

    @Override public String realmGet$checksum() { return checksum; }
    @Override public String realmGet$data() { return data; }
    @Override public String realmGet$id() { return id; }
    @Override public String realmGet$name() { return name; }
    @Override public TWXProject realmGet$project() { return project; }
    @Override public String realmGet$projectId() { return projectId; }
    @Override public String realmGet$sessionId() { return sessionId; }

    @Override public void realmSet$checksum(String checksum) { this.checksum = checksum; }
    @Override public void realmSet$data(String data) { this.data = data; }
    @Override public void realmSet$id(String id) { this.id = id; }
    @Override public void realmSet$name(String name) { this.name = name; }
    @Override public void realmSet$project(TWXProject project) { this.project = project; }
    @Override public void realmSet$projectId(String projectId) { this.projectId = projectId; }
    @Override public void realmSet$sessionId(String sessionId) { this.sessionId = sessionId; }

}
