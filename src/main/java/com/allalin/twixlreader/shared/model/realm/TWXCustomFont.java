/*
 * Realm-persisted record of a project's custom font, whose bytes live in a file outside Realm. The
 * file path is built from the fonts directory, the id and the font type. persistFont writes
 * Base64-decoded data to that path once, isDownloaded checks whether the file exists, and
 * getTypeface loads a Typeface from the same path.
 */
package com.allalin.twixlreader.shared.model.realm;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Base64;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;

import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class TWXCustomFont extends RealmObject {

    /**
     * Required primary key; it also names the font file, so two records with the same id and font
     * type share one file.
     */
    @PrimaryKey
    @Required
    private String id;
    private String projectId;
    private TWXProject project;
    @Index
    private String name;
    private String fontType;
    private String resolvedName;
    private String checksum;
    private String sessionId;

    public TWXCustomFont() {}

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProject(TWXProject project) {
        this.project = project;
    }

    public TWXProject getProject() {
        return project;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setFontType(String fontType) {
        this.fontType = fontType;
    }

    public String getFontType() {
        return fontType;
    }

    public void setResolvedName(String resolvedName) {
        this.resolvedName = resolvedName;
    }

    public String getResolvedName() {
        return resolvedName;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Builds fontsPath/id.type; for example, id f1 with type ttf gives <fontsPath>/f1.ttf. A null
     * type becomes the text null as the extension through string concatenation.
     */
    public String getFontPath(Context context) {
        return TWXContentRepository.fontsPath(context) + "/" + getId() + "." + getFontType();
    }

    /**
     * Reads the file at getFontPath, so the font must already have been written by persistFont.
     */
    public Typeface getTypeface(Context context) {
        return TWXFontKit.getFontFromPath(getFontPath(context));
    }

    /**
     * The directory is created before the check so the write has a parent folder. An existing file
     * is kept unchanged, and null or empty data writes nothing. Decode or write errors are only
     * logged, so callers get no signal and must check isDownloaded.
     */
    public void persistFont(Context context, String rawData) {
        String destination = this.getFontPath(context);
        TWXFileKit.createDirectory(TWXContentRepository.fontsPath(context));
        if (!TWXFileKit.fileExists(destination) && !TextUtils.isEmpty(rawData)) {
            try {
                byte[] fontAsBytes = Base64.decode(rawData, Base64.DEFAULT);
                TWXFileKit.writeBytesToFile(destination, fontAsBytes);
            } catch (Exception e) {
                TWXLogger.error("Failed to persist font: "+  getId() , e);
            }
        }
    }

    public boolean isDownloaded(Context context) {
        String destination = this.getFontPath(context);
        return TWXFileKit.fileExists(destination);
    }

}
