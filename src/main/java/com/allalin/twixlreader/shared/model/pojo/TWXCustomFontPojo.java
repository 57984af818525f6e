/*
 * Holds the metadata of one custom font and manages its file on disk. The file lives in the
 * repository's fonts folder and is named from the id and font type. persistFont writes it once
 * from Base64 text, isDownloaded checks that it exists, and getTypeface loads it through the font
 * kit.
 */
package com.allalin.twixlreader.shared.model.pojo;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Base64;

import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.kits.TWXFontKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;

public class TWXCustomFontPojo {

  private String id;
  private String projectId;
  private String name, fontType;
  private String resolvedName;
  private String checksum;
  private String sessionId;

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return this.id;
  }

  public void setProjectId(String projectId) {
    this.projectId = projectId;
  }

  public String getProjectId() {
    return this.projectId;
  }

  public void setName(String name) { this.name = name; }

  public String getName() {
    return this.name;
  }

  public void setFontType(String fontType) { this.fontType = fontType; }

  public String getFontType() {
    return this.fontType;
  }

  public void setResolvedName(String resolvedName) { this.resolvedName = resolvedName; }

  public String getResolvedName() {
    return this.resolvedName;
  }

  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  public String getChecksum() {
    return this.checksum;
  }

  public void setSessionId(String sessionId) { this.sessionId = sessionId; }

  public String getSessionId() {
    return this.sessionId;
  }

  // paths:

  public String getFontPath(Context context) {
    String base = TWXContentRepository.fontsPath(context);
    // Example: id "f1" and font type "ttf" give "<fonts>/f1.ttf", while a null font type gives
    // "f1.null".
    return base + "/" + this.getId() + "." + this.getFontType();
  }

  public Typeface getTypeface(Context context) {
    return TWXFontKit.getFontFromPath(this.getFontPath(context));
  }

  public void persistFont(Context context, String rawData) {
    String path = this.getFontPath(context);
    // The folder is created first so the write has a directory to go into.
    TWXFileKit.createDirectory(TWXContentRepository.fontsPath(context));
    // An existing file is never overwritten, and null or empty data writes nothing.
    if (!TWXFileKit.fileExists(path) && !TextUtils.isEmpty(rawData)) {
      try {
        byte[] fontAsBytes = Base64.decode(rawData, Base64.DEFAULT);
        TWXFileKit.writeBytesToFile(path, fontAsBytes);
      } catch (Exception ex) {
        TWXLogger.error("Failed to persist font: " + this.getId(), ex);
      }
    }
  }

  public boolean isDownloaded(Context context) {
    String path = this.getFontPath(context);
    return TWXFileKit.fileExists(path);
  }
}
