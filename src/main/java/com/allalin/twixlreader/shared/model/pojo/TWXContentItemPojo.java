/*
 * Holds the metadata of one content item as plain properties and derives from it where the item's
 * files live on disk and what state they are in. Every path is built from the repository's local
 * path, the target id (the target content item id when set, otherwise the item's own id) and the
 * content version, so items that share a target share files. The content type then picks the
 * content file name, the zip name and the URL to open. The download, purchase and publish checks
 * combine these paths and fields with the download queues, the in-app purchase kit and the stored
 * preferences.
 */
package com.allalin.twixlreader.shared.model.pojo;

import android.content.Context;
import android.text.TextUtils;

import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.kits.TWXDateKit;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.kits.TWXInAppPurchasesKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;
import com.allalin.twixlreader.shared.queues.TWXHighPriorityDownloadQueue;
import com.allalin.twixlreader.shared.queues.TWXLowPriorityDownloadQueue;
import com.allalin.twixlreader.shared.queues.TWXOfflineDownloadQueue;

import java.io.File;
import java.util.Date;
import java.util.UUID;

public class TWXContentItemPojo {
    private String id;
    private String name;
    private String title;
    private String author;
    private String category;
    private String tagline;
    private String articleUrl;
    private boolean isFree;
    private String productIdentifier;
    private String status;
    private String sharingText;
    /**
     * When non-empty, this replaces id in every path and queue lookup made by this class, through
     * getTargetId.
     */
    private String targetContentItemId;
    private long contentSize;
    /**
     * Becomes the "v<version>" folder name, so a new version gets its own folder beside the old
     * ones until clearDiskCache removes them.
     */
    private long contentVersion;
    private Date lastVisit;
    private boolean showInToc;
    private boolean showInBrowse;
    private boolean showInDetail;
    private boolean isFavourite;
    private String coverImageUrl;
    private String tocImageUrl;
    private boolean hasContent;
    /**
     * For webviewer and online-article items, localURL returns this value unchanged as the address
     * to open.
     */
    private String contentData;
    private String contentUrlString;
    private String contentType;
    private String targetCollectionId;
    private String contentTemplate;
    private long createdOn;
    private long updatedOn;
    private long publishedOn;
    private String projectId;
    private String collectionId;
    private boolean isMostRecent;
    private TWXCellStylePojo cellStyle;
    private String cellStyleId;
    private String sessionId;
    /**
     * Not computed on read; holds whatever updateDiskUsage or a caller last stored.
     */
    private long diskUsage;
    private long sortOrder;

    private String titleText, subtitleText, tocTitleText, tocSubtitleText;

    private String searchTitleText;
    private String searchSubtitleText;

    public void setId(String id) {
        this.id = id;
    }
    public String getId() { return this.id; }

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return this.name;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public String getTitle() {
        return this.title;
    }

    public void setAuthor(String author) {this.author = author;}
    public String getAuthor() { return this.author; }

    public void setCategory(String category) {this.category = category;}
    public String getCategory() { return this.category; }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }
    public String getTagline() {
        return this.tagline;
    }

    public void setArticleUrl(String articleUrl) {
        this.articleUrl = articleUrl;
    }
    public String getArticleUrl() { return this.articleUrl; }

    public void setStatus(String status) {
        this.status = status;
    }
    public String getStatus() {
        return this.status;
    }

    public void setSharingText(String sharingText_) {
        this.sharingText = sharingText_;
    }
    public String getSharingText() {
        return this.sharingText;
    }

    public String getTargetContentItemId() {
        return targetContentItemId;
    }

    public void setTargetContentItemId(String targetContentItemId) {
        this.targetContentItemId = targetContentItemId;
    }

    public void setIsFree(boolean isFree) { this.isFree = isFree;}
    public boolean isFree() {return this.isFree;}

    public void setMostRecent(boolean isMostRecent) { this.isMostRecent = isMostRecent;}
    public boolean isMostRecent() {return this.isMostRecent;}

    public void setProductIdentifier(String productIdentifier_) {
        this.productIdentifier = productIdentifier_;
    }
    public String getProductIdentifier() {
        return this.productIdentifier;
    }

    public void setContentSize(long contentSize_) {
        this.contentSize = contentSize_;
    }
    public long getContentSize() {
        return this.contentSize;
    }

    public void setContentVersion(long contentVersion_) {
        this.contentVersion = contentVersion_;
    }
    public long getContentVersion() {
        return this.contentVersion;
    }

    public void setLastVisit(Date lastVisit_) {
        this.lastVisit = lastVisit_;
    }
    public Date getLastVisit() {
        return this.lastVisit;
    }

    public void setShowInToc(boolean showInToc) {
        this.showInToc = showInToc;
    }
    public boolean isShowInToc() { return this.showInToc; }

    public boolean isShowInBrowse() { return this.showInBrowse;}
    public void setShowInBrowse(boolean showInBrowse) { this.showInBrowse = showInBrowse;}

    public void setShowInDetail(boolean showInDetail) {this.showInDetail = showInDetail;}
    public boolean isShowInDetail() { return this.showInDetail; }

    public void setIsFavourite(boolean isFavourite) { this.isFavourite = isFavourite;}
    public boolean isFavourite() {return this.isFavourite;}

    public void setCoverImageUrl(String coverImageUrl_) {
        this.coverImageUrl = coverImageUrl_;
    }
    public String getCoverImageUrl() {
        return this.coverImageUrl;
    }

    public String getTocImageUrl() {
        return tocImageUrl;
    }

    public void setTocImageUrl(String tocImageUrl) {
        this.tocImageUrl = tocImageUrl;
    }

    public void setHasContent(boolean hasContent) {this.hasContent = hasContent;}
    public boolean isHasContent() { return this.hasContent;}

    public void setContentData(String contentData) { this.contentData = contentData;}
    public String getContentData() { return this.contentData;}

    public void setContentUrlString(String contentUrlString_) {
        this.contentUrlString = contentUrlString_;
    }
    public String getContentUrlString() {
        return this.contentUrlString;
    }

    public void setContentType(String contentType) {this.contentType = contentType;}
    public String getContentType() { return this.contentType;}

    public void setTargetCollectionId(String targetCollectionId_) { this.targetCollectionId = targetCollectionId_;}
    public String getTargetCollectionId() { return this.targetCollectionId; }

    public void setContentTemplate(String contentTemplate) { this.contentTemplate = contentTemplate; }
    public String getContentTemplate() { return this.contentTemplate; }

    public void setCreatedOn(long createdOn) { this.createdOn = createdOn;}
    public long getCreatedOn() { return this.createdOn;}

    public void setUpdatedOn(long updatedOn) { this.updatedOn = updatedOn;}
    public long getUpdatedOn() { return this.updatedOn;}

    public void setPublishedOn(long publishedOn) { this.publishedOn = publishedOn; }
    public long getPublishedOn() { return this.publishedOn; }

    public void setProjectId(String projectId) { this.projectId = projectId; }
    public String getProjectId() { return this.projectId; }

    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }
    public String getCollectionId() { return this.collectionId; }

    public void setCellStyleId(String cellStyleId) { this.cellStyleId = cellStyleId;}
    public String getCellStyleId() { return this.cellStyleId; }
    public void setCellStyle(TWXCellStylePojo cellStyle) { this.cellStyle = cellStyle; }
    public TWXCellStylePojo getCellStyle() { return this.cellStyle; }

    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getSessionId() { return this.sessionId; }

    public void setDiskUsage(long diskUsage) { this.diskUsage = diskUsage;}
    public long getDiskUsage() { return this.diskUsage; }

    public void setSortOrder(long sortOrder) { this.sortOrder = sortOrder;}
    public long getSortOrder() { return this.sortOrder; }

    public void setTitleText(String titleText) { this.titleText = titleText; }
    public String getTitleText() { return this.titleText; }

    public void setSubtitleText(String subtitleText) { this.subtitleText = subtitleText; }
    public String getSubtitleText() { return this.subtitleText; }

    public void setTocTitleText(String tocTitleText) { this.tocTitleText = tocTitleText; }
    public String getTocTitleText() { return this.tocTitleText; }

    public void setTocSubtitleText(String tocSubtitleText) { this.tocSubtitleText = tocSubtitleText; }
    public String getTocSubtitleText() { return this.tocSubtitleText; }

    private String purchaseTitle, purchaseInfo, coverImageUrlOffline;

    public void setPurchaseTitle(String purchaseTitle) { this.purchaseTitle = purchaseTitle; }
    public String getPurchaseTitle() { return this.purchaseTitle; }

    public void setPurchaseInfo(String purchaseInfo) { this.purchaseInfo = purchaseInfo; }
    public String getPurchaseInfo() { return this.purchaseInfo; }

    public void setCoverImageUrlOffline(String coverImageUrl_) {
        this.coverImageUrlOffline = coverImageUrl_;
    }
    public String getCoverImageUrlOffline() {
        return this.coverImageUrlOffline;
    }

    public String getSearchTitleText() {
        return searchTitleText;
    }

    public void setSearchTitleText(String searchTitleText) {
        this.searchTitleText = searchTitleText;
    }

    public String getSearchSubtitleText() {
        return searchSubtitleText;
    }

    public void setSearchSubtitleText(String searchSubtitleText) {
        this.searchSubtitleText = searchSubtitleText;
    }

    // paths:

    public String localFolder(Context context) {
        // Example: base "/data/c", target id "abc" and version 3 give "/data/c/abc/v3".
        String localPath = TWXContentRepository.localPath(context);
        String version = "v" + this.getContentVersion();
        return localPath + "/" + this.getTargetId() + "/" + version;
    }
    public String localFolderPath(String path, Context context) {
        // Joins with a slash without checking path, so "index.json" gives ".../v3/index.json".
        return this.localFolder(context) + "/" + path;
    }

    public String localPath(Context context) {
        // The content type is compared with equals, so it must be set before this is called; every
        // type other than the three below resolves to the version folder itself.
        String folder = this.getContentType();
        String path = this.localFolder(context);
        if (folder.equals("pdf")) {
          path = this.localFolder(context) + "/content.pdf";
        }
        if (folder.equals("image")) {
          path = this.localFolder(context) + "/content.jpg";
        }
        if (folder.equals("movie")) {
          path = this.localFolder(context) + "/movie.mp4";
        }
        return path;
    }
    public String localTempPath(Context context) {
        String localPath = TWXContentRepository.localPath(context);
        // Each call makes a new random name beside the version folders under the target id folder,
        // so repeated calls return different paths; clearDiskCache removes these together with the
        // versions.
        return localPath + "/" + this.getTargetId() + "/" + UUID.randomUUID().toString();
    }

    public String zipPath(Context context) {
        String type = this.getContentType();
        String path = this.localPath(context);
        // Only folder-based types get a separate archive name, e.g. ".../abc/v3.zip"; for pdf,
        // image and movie the zip path is the content file itself.
        if (!type.equals("pdf") && !type.equals("image") && !type.equals("movie")) {
            path += ".zip";
        }
        return path;
    }

    public String localURL(Context context) {
        String folder = this.getContentType();
        // This default holds for every type not handled below, including image and movie:
        // index.html inside the version folder, built by hand rather than through localFolder.
        String path = TWXContentRepository.localPath(context) + "/" + this.getTargetId() + "/v" + this.getContentVersion() + "/index.html";
        // PDFs open straight from content.pdf, while the two web types below return contentData
        // instead of a local path.
        if (folder.equals("pdf")) {
           path = this.localPath(context);
        }
        if (folder.equals("webviewer")) {
           path = this.getContentData();
        }
        if (folder.equals("online-article")) {
           path = this.getContentData();
        }
        return path;
    }

    public boolean isPackaged() {
        // Movie and webviewer are not in this list, although isDownloaded treats movie like these
        // types.
        String type = this.getContentType();
        return (type.equals("pdf") || type.equals("article") || type.equals("indesign-article") || type.equals("image") || type.equals("embedded-webviewer"));
    }

    public boolean isDownloaded(Context context) {
        String localPath = this.localPath(context);
        String type = this.getContentType();
        // For the six listed types the path must also contain files, so an empty version folder,
        // such as the one clearDiskCache recreates, does not count; for any other type it is
        // enough that the path exists.
        return TWXFileKit.fileExists(localPath) && (
            (!type.equals("article") && !type.equals("indesign-article") && !type.equals("pdf") && !type.equals("image") && !type.equals("embedded-webviewer") && !type.equals("movie")) || TWXFileKit.hasFiles(localPath));
    }

    public boolean isDownloading(String priority) {
        boolean isDownloading;

        // The high-priority queue is checked for every priority, low and offline also check their
        // own queue, and an unknown priority behaves like high; priority must be non-null.
        if (priority.equals(TWXDownloadManager.kDownloadTypeHigh)) {
            isDownloading = TWXHighPriorityDownloadQueue.isInQueue(this.getTargetId());
        } else if (priority.equals(TWXDownloadManager.kDownloadTypeLow)) {
            isDownloading = TWXHighPriorityDownloadQueue.isInQueue(this.getTargetId()) ||
                    TWXLowPriorityDownloadQueue.isInQueue(this.getTargetId());
        } else if (priority.equals(TWXDownloadManager.kDownloadTypeOffline)) {
            isDownloading = TWXHighPriorityDownloadQueue.isInQueue(this.getTargetId()) ||
                    TWXOfflineDownloadQueue.isInQueue(this.getTargetId());
        } else {
            isDownloading = TWXHighPriorityDownloadQueue.isInQueue(this.getTargetId());
        }

        return isDownloading;
    }

    public boolean isHighlightable() {
        String type = this.getContentType();
        // Unlike the path methods, this accepts a null type and counts it as highlightable.
        return (type == null || (!type.equals("placeholder") && !type.equals("webviewer") && !type.equals("embedded-webviewer")));
    }

    public boolean isPublished() {
        // The comparison ignores case, and status must be non-null.
        return (this.getStatus().equalsIgnoreCase("published"));
    }

    public boolean isPurchased(Context context) {
        // Free items count as purchased at once; otherwise the purchase kit is asked first, and a
        // registration stored in preferences is the fallback.
        if (!isFree && !TWXInAppPurchasesKit.productIdentiferIsPurchased(this.getProductIdentifier())) {
            return TWXPreferences.isRegisteredAsPurchase(this.getProductIdentifier(), context);
        } else {
            return true;
        }
    }

    public String getFormattedStatus() {
        String returnValue = this.getStatus();
        // Example: status "PUBLISHED" with publishedOn 2000 and a current timestamp of 1000 gives
        // "Scheduled"; any other status, or a date not after now, is returned unchanged and keeps
        // its original case.
        if (this.getStatus().equalsIgnoreCase("published") && this.getPublishedOn() > TWXDateKit.getUnixTimestamp()) {
            returnValue = "Scheduled";
        }
        return returnValue;
    }

    public void clearDiskCache(Context context) {
        // Deletes the parent of the version folder, that is the whole target id folder with every
        // version and temp folder, then recreates only the current version folder, empty, so later
        // paths under it have a directory.
        File folder = new File(this.localFolder(context));
        TWXFileKit.deleteItem(folder.getParent());
        TWXFileKit.createDirectory(this.localFolder(context));
    }

    public void updateDiskUsage(Context context) {
        // Measures only the current version folder, not other versions or temp folders under the
        // same target id.
        setDiskUsage(TWXFileKit.fileSize(localFolder(context)));
    }

    public String validationErrors(Context context) {
        // Only content that has index.json is checked; without it, null is returned as if valid.
        String pathIndexJson = localFolderPath("index.json", context);
        String pathIndexHtml = localFolderPath(TWXAppConstants.kIndexFileName, context);

        if (TWXFileKit.fileExists(pathIndexJson)) {
            // index.json without a template is reported as an undetermined template; with a
            // template, the rendered index file must exist, and null means no error.
            if (TextUtils.isEmpty(contentTemplate)) {
                return "Failed to determine template";
            } else {
                if (!TWXFileKit.fileExists(pathIndexHtml)) {
                    return "Failed to render template";
                } else {
                    // everything fine
                    return null;
                }
            }
        } else {
          return null;
        }
    }

    public String getTargetId() {
        String theId;

        // A null or empty target content item id falls back to id, so ordinary items use their own
        // id.
        if (this.getTargetContentItemId() != null && !this.getTargetContentItemId().isEmpty()) {
            theId = this.getTargetContentItemId();
        } else {
            theId = this.getId();
        }

        return theId;
    }
}
