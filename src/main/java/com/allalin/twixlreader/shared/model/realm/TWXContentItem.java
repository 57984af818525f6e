/*
 * Realm-persisted record of one content item, holding its catalogue metadata and working out where
 * its files live on disk and what state it is in. Paths are built from the repository root, a
 * target id and a content version. An item whose targetContentItemId is non-empty acts as an
 * alias: the path, URL and size methods look the target up through a fresh default Realm and use
 * the target's id, version or size instead of its own. Download state comes from file checks and
 * queue membership. Purchase state comes from the free flag, the in-app purchase kit and stored
 * preferences. Template rendering and validation both hinge on an index.json file in the version
 * folder.
 */
package com.allalin.twixlreader.shared.model.realm;

import android.content.Context;
import android.text.TextUtils;

import com.allalin.twixlreader.shared.TWXAppConstants;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.kits.TWXDateKit;
import com.allalin.twixlreader.shared.kits.TWXFileKit;
import com.allalin.twixlreader.shared.kits.TWXInAppPurchasesKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.networking.TWXDownloadManager;
import com.allalin.twixlreader.shared.queues.TWXHighPriorityDownloadQueue;
import com.allalin.twixlreader.shared.queues.TWXLowPriorityDownloadQueue;
import com.allalin.twixlreader.shared.queues.TWXOfflineDownloadQueue;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.io.File;
import java.util.Date;
import java.util.UUID;

/**
 * Every non-static field is a persisted Realm column, and the link fields (project, collection,
 * cellStyle, targetCollection) are Realm relationships to other objects.
 */
public class TWXContentItem extends RealmObject {

    @PrimaryKey
    @Required
    private String id;
    private String name;
    private String title;
    private String author;
    private String category;
    private String tagline;
    private String articleUrl;
    private String status;

    private String sharingText;
    private boolean isFree;
    private boolean isMostRecent;
    private String productIdentifier;
    private long contentSize;
    private long contentVersion;
    private Date lastVisit;
    private boolean showInToc;
    private boolean showInDetail;
    private boolean showInBrowse;
    private boolean isFavourite;
    private String coverImageUrl;
    private String tocImageUrl;
    private boolean hasContent;
    private String contentData;
    private String contentUrlString;
    private String contentType;
    /**
     * When non-empty, getTargetId returns this instead of id, and localFolder, localURL and
     * getRealContentSize read the target item's data.
     */
    private String targetContentItemId;
    private String targetCollectionId;
    private TWXCollection targetCollection;
    private String contentTemplate;
    private String searchTitleText;
    private String searchSubtitleText;
    private String searchMetadata;

    @Index
    private long createdOn;

    @Index
    private long updatedOn;
    private long publishedOn;
    @Index
    private String projectId;
    private TWXProject project;
    @Index
    private String collectionId;
    private TWXCollection collection;
    private String cellStyleId;
    private TWXCellStyle cellStyle;
    @Index
    private String sessionId;

    /**
     * Filled by updateDiskUsage from the size of the local version folder.
     */
    private long diskUsage;
    @Index
    private long sortOrder;

    private String titleText;
    private String subtitleText;
    private String tocTitleText;
    private String tocSubtitleText;

    private String purchaseTitle;
    private String purchaseInfo;
    private String coverImageUrlOffline;

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public TWXContentItem() { }

    //Getters and setters for model
    public void setId(String id) { this.id = id; }
    public String getId() {
        return id;
    }
    public void setName(String name) { this.name = name; }
    public String getName() {
        return name;
    }
    public void setTitle(String title) { this.title = title; }
    public String getTitle() {
        return title;
    }
    public void setAuthor(String author) { this.author = author; }
    public String getAuthor() {
        return author;
    }
    public void setCategory(String category) { this.category = category; }
    public String getCategory() {
        return category;
    }
    public void setTagline(String tagline) { this.tagline = tagline; }
    public String getTagline() {
        return tagline;
    }
    public void setArticleUrl(String articleUrl) { this.articleUrl = articleUrl; }
    public String getArticleUrl() {
        return articleUrl;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public String getStatus() {
        return status;
    }
    public void setSharingText(String sharingText) {
        this.sharingText = sharingText;
    }
    public String getSharingText() {
        return sharingText;
    }
    public String getTargetContentItemId() { return targetContentItemId; }
    public void setTargetContentItemId(String targetContentItemId) { this.targetContentItemId = targetContentItemId; }

    public void setIsFree(boolean isFree) { this.isFree = isFree; }
    public boolean isFree() { return isFree; }

    public void setMostRecent(boolean mostRecent) {
        this.isMostRecent = mostRecent;
    }

    public boolean isMostRecent() {
        return isMostRecent;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setContentSize(long contentSize) { this.contentSize = contentSize; }
    public long getContentSize() {
        return contentSize;
    }
    public void setContentVersion(long contentVersion) { this.contentVersion = contentVersion; }
    public long getContentVersion() {
        return contentVersion;
    }
    public void setLastVisit(Date lastVisit) {
        this.lastVisit = lastVisit;
    }
    public Date getLastVisit() {
        return lastVisit;
    }
    public void setShowInToc(boolean showInToc) { this.showInToc = showInToc; }
    public boolean isShowInToc() {
        return showInToc;
    }

    public boolean isShowInBrowse() {
        return showInBrowse;
    }

    public void setShowInBrowse(boolean showInBrowse) {
        this.showInBrowse = showInBrowse;
    }

    public void setShowInDetail(boolean showInDetail) { this.showInDetail = showInDetail; }
    public boolean isShowInDetail() { return showInDetail; }

    public void setIsFavourite(boolean isFavourite) { this.isFavourite = isFavourite; }
    public boolean isFavourite() {
        return isFavourite;
    }
    public void setCoverImageUrl(String coverImageUrl) { this.coverImageUrl = coverImageUrl; }
    public String getCoverImageUrl() {
        return coverImageUrl;
    }
    public String getTocImageUrl() {
        return tocImageUrl;
    }
    public void setTocImageUrl(String tocImageUrl) { this.tocImageUrl = tocImageUrl; }
    public void setHasContent(boolean hasContent) {
        this.hasContent = hasContent;
    }
    public boolean isHasContent() {
        return hasContent;
    }
    public void setContentData(String contentData) { this.contentData = contentData; }
    public String getContentData() { return contentData; }
    public void setContentUrlString(String contentUrlString) { this.contentUrlString = contentUrlString; }
    public String getContentUrlString() {
        return contentUrlString;
    }
    public void setContentType(String contentType) { this.contentType = contentType; }
    public String getContentType() {
        return contentType;
    }
    public void setTargetCollectionId(String targetCollectionId) { this.targetCollectionId = targetCollectionId; }
    public String getTargetCollectionId() { return targetCollectionId; }

    public void setTargetCollection(TWXCollection targetCollection) {
        this.targetCollection = targetCollection;
    }

    public TWXCollection getTargetCollection() {
        return targetCollection;
    }

    public void setContentTemplate(String contentTemplate) { this.contentTemplate = contentTemplate; }
    public String getContentTemplate() {
        return contentTemplate;
    }

    public void setCreatedOn(long createdOn) { this.createdOn = createdOn; }
    public long getCreatedOn() { return createdOn; }
    public void setUpdatedOn(long updatedOn) { this.updatedOn = updatedOn; }
    public long getUpdatedOn() { return updatedOn; }

    public void setPublishedOn(long publishedOn) {
        this.publishedOn = publishedOn;
    }

    public long getPublishedOn() {
        return publishedOn;
    }

    public void setProjectId(String projectId) { this.projectId = projectId; }
    public String getProjectId() {
        return projectId;
    }
    public void setProject(TWXProject project) {
        this.project = project;
    }
    public TWXProject getProject() {
        return project;
    }
    public void setCollectionId(String collectionId) { this.collectionId = collectionId; }
    public String getCollectionId() {
        return collectionId;
    }
    public void setCollection(TWXCollection collection) { this.collection = collection; }
    public TWXCollection getCollection() { return collection; }
    public void setCellStyleId(String cellStyleId) { this.cellStyleId = cellStyleId; }
    public String getCellStyleId() {
        return cellStyleId;
    }
    public void setCellStyle(TWXCellStyle cellStyle) {
        this.cellStyle = cellStyle;
    }
    public TWXCellStyle getCellStyle() { return cellStyle; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getSessionId() { return sessionId; }
    public void setDiskUsage(long diskUsage) { this.diskUsage = diskUsage; }
    public long getDiskUsage() {
        return diskUsage;
    }
    public void setSortOrder(long sortOrder) { this.sortOrder = sortOrder; }
    public long getSortOrder() { return sortOrder; }

    public void setTitleText(String titleText) { this.titleText = titleText; }
    public String getTitleText() { return titleText; }
    public void setSubtitleText(String subtitleText) {
        this.subtitleText = subtitleText;
    }
    public String getSubtitleText() { return subtitleText; }
    public void setTocTitleText(String tocTitleText) { this.tocTitleText = tocTitleText; }
    public String getTocTitleText() { return tocTitleText; }
    public void setTocSubtitleText(String tocSubtitleText) { this.tocSubtitleText = tocSubtitleText; }
    public String getTocSubtitleText() { return tocSubtitleText; }

    public void setPurchaseTitle(String purchaseTitle) { this.purchaseTitle = purchaseTitle; }
    public String getPurchaseTitle() { return purchaseTitle; }
    public void setPurchaseInfo(String purchaseInfo) {
        this.purchaseInfo = purchaseInfo;
    }
    public String getPurchaseInfo() { return purchaseInfo; }
    public void setCoverImageUrlOffline(String coverImageUrlOffline) { this.coverImageUrlOffline = coverImageUrlOffline; }
    public String getCoverImageUrlOffline() { return coverImageUrlOffline; }
    public String getSearchTitleText() {
        return searchTitleText;
    }
    public void setSearchTitleText(String searchTitleText) { this.searchTitleText = searchTitleText; }
    public String getSearchSubtitleText() {
        return searchSubtitleText;
    }
    public void setSearchSubtitleText(String searchSubtitleText) { this.searchSubtitleText = searchSubtitleText; }
    public String getSearchMetadata() {
        return searchMetadata;
    }
    public void setSearchMetadata(String searchMetadata) { this.searchMetadata = searchMetadata; }

    //content paths
    public String localFolder(Context context) {
        // Builds root/uuid/vN. For example, id "abc" with contentVersion 3 gives root + "/abc/v3".
        // Each call that finds a non-empty target id opens a default Realm for the lookup and
        // closes it through closeRealm.
        String repositoryPath = TWXContentRepository.localPath(context);
        String uuid = getTargetId();
        long contentVersion = getContentVersion();

        // getTargetId has already chosen the target id. This lookup adds the target's content
        // version. If the target is not found, the path keeps the target id but uses this item's
        // own version.
        if(getTargetContentItemId() != null && !getTargetContentItemId().isEmpty()) {
            Realm realm = Realm.getDefaultInstance();
            TWXContentItem _item = TWXContentRepository.contentItemById(getTargetContentItemId(), context, realm);
            if(_item != null) {
                uuid = _item.getId();
                contentVersion = _item.getContentVersion();
            }
            TWXContentRepository.closeRealm(realm);
        }
        return repositoryPath + "/" + uuid + "/v" + contentVersion;
    }
    /**
     * Appends a relative name to the version folder, for example "index.json" gives
     * root/abc/v3/index.json.
     */
    public String localFolderPath(String path, Context context) {
        return localFolder(context) + "/" + path;
    }
    /**
     * contentType must be non-null, because equals is called on it directly.
     */
    public String localPath(Context context) {
        String contentType = getContentType();
        String localPath = localFolder(context);
        // Only pdf, image and movie map to a single file inside the folder. For example, a pdf
        // gives root/abc/v3/content.pdf. Every other type returns the folder path itself.
        if(contentType.equals("pdf")) {
            localPath += "/content.pdf";
        }
        else if(contentType.equals("image")) {
            localPath += "/content.jpg";
        }
        else if(contentType.equals("movie")){
            localPath += "/movie.mp4";
        }

        return localPath;
    }
    /**
     * Gives a new random-UUID name beside the version folders under the target id folder, so two
     * calls never return the same path. It does not look up the target item, so no Realm is
     * opened.
     */
    public String localTempPath(Context context) {
        String repositoryPath = TWXContentRepository.localPath(context);
        String uuid = getTargetId();
        String tempId = UUID.randomUUID().toString();
        return repositoryPath + "/" + uuid + "/" + tempId;
    }


    //content uris
    public String zipPath(Context context) {
        // For folder-based types the archive sits next to the version folder, for example
        // root/abc/v3.zip. For pdf, image and movie it is the same file as localPath, with no
        // suffix.
        String contentType = getContentType();
        String path = localPath(context);
        if(!contentType.equals("pdf") && !contentType.equals("image") && !contentType.equals("movie")) {
            path += ".zip";
        }
        return path;
    }
    /**
     * Repeats the alias lookup from localFolder, so an alias resolves to the target's id and
     * version. When the target is found this also opens and closes a default Realm.
     */
    public String localURL(Context context) {
        String contentType = getContentType();

        String uuid = getTargetId();
        long contentVersion = getContentVersion();

        if(getTargetContentItemId() != null && !getTargetContentItemId().isEmpty()) {
            Realm realm = Realm.getDefaultInstance();
            TWXContentItem _item = TWXContentRepository.contentItemById(getTargetContentItemId(), context, realm);
            if(_item != null) {
                uuid = _item.getId();
                contentVersion = _item.getContentVersion();
            }
            TWXContentRepository.closeRealm(realm);
        }

        // Default for every type not matched below, including image and movie: the index.html
        // inside the version folder.
        String localPath = TWXContentRepository.localPath(context) + "/" + uuid + "/v" + contentVersion + "/index.html";

        // These are separate ifs, not an else chain. A content type matches at most one of them,
        // so at most one override applies. pdf calls localPath, which runs localFolder and may
        // open another Realm.
        if(contentType.equals("pdf")) {
            localPath = localPath(context);
        }
        // For webviewer and online-article, the stored contentData string is returned as-is in
        // place of a file path.
        if(contentType.equals("webviewer")) {
            localPath = getContentData();
        }
        if(contentType.equals("online-article")) {
            localPath = getContentData();
        }

        return localPath;
    }

    //check if item is packaged
    public boolean isPackaged() {
        // Exactly five types count as packaged. Any other value returns false, and a null content
        // type throws.
        String contentType = getContentType();

        if(contentType.equals("pdf") || contentType.equals("article") || contentType.equals("indesign-article") || contentType.equals("image") || contentType.equals("embedded-webviewer")) {
            return true;
        }

        return false;
    }

    /**
     * An existing localPath is enough for types outside the list. Listed types also need
     * TWXFileKit.hasFiles to report contents at that path.
     */
    public boolean isDownloaded(Context context) {
        String localPath = localPath(context);
        String contentType = getContentType();
        if(TWXFileKit.fileExists(localPath)) {
            if(contentType.equals("article") || contentType.equals("indesign-article") || contentType.equals("pdf") || contentType.equals("image") || contentType.equals("embedded-webviewer") || contentType.equals("movie")) {
                if(TWXFileKit.hasFiles(localPath)) return true;
            }
            else return true;
        }
        return false;
    }

    /**
     * Queue checks use getTargetId, so an alias and its target report the same download state. The
     * high-priority queue counts for every download type. An unrecognised type checks only that
     * queue. downloadType must be non-null.
     */
    public boolean isDownloading(String downloadType) {
        if(downloadType.equals(TWXDownloadManager.kDownloadTypeHigh)) {
            return TWXHighPriorityDownloadQueue.isInQueue(getTargetId());
        }
        else if(downloadType.equals(TWXDownloadManager.kDownloadTypeLow)) {
            return (TWXHighPriorityDownloadQueue.isInQueue(getTargetId()) || TWXLowPriorityDownloadQueue.isInQueue(getTargetId()));
        }
        else if(downloadType.equals(TWXDownloadManager.kDownloadTypeOffline)) {
            return (TWXHighPriorityDownloadQueue.isInQueue(getTargetId()) || TWXOfflineDownloadQueue.isInQueue(getTargetId()));
        }
        else {
            return (TWXHighPriorityDownloadQueue.isInQueue(getTargetId()));
        }
    }

    /**
     * True for a null content type and for every type except placeholder, webviewer and
     * embedded-webviewer.
     */
    public boolean isHighlightable() {
        String contentType = getContentType();
        if(contentType == null ||
            (!contentType.equals("placeholder") &&
             !contentType.equals("webviewer") &&
             !contentType.equals("embedded-webviewer"))) {
            return true;
        }

        return false;
    }

    /**
     * The status match ignores case, so "Published" counts. A null status throws.
     */
    public boolean isPublished() {
        return getStatus().equalsIgnoreCase("published");
    }

    /**
     * The free flag and the purchase kit are checked first. The stored preference registration for
     * the product identifier is consulted only when both of those fail.
     */
    public boolean isPurchased(Context context) {
        if(isFree() || TWXInAppPurchasesKit.productIdentiferIsPurchased(getProductIdentifier())) {
            return true;
        }
        return TWXPreferences.isRegisteredAsPurchase(getProductIdentifier(), context);
    }

    /**
     * A published item whose publishedOn is later than TWXDateKit.getUnixTimestamp() shows as
     * "Scheduled", so publishedOn must use the same time unit as that call. Every other status,
     * including a published one in the past, is returned unchanged.
     */
    public String getFormattedStatus() {
        return (getStatus().equalsIgnoreCase("published") && getPublishedOn() > TWXDateKit.getUnixTimestamp()) ? "Scheduled" : getStatus();
    }

    /**
     * Does nothing unless index.json exists in the version folder, or when no template matches the
     * name and project. The Realm is the caller's, and it is passed through to the lookup and the
     * render without being closed here.
     */
    public void postProcess(Context context, Realm realm) {
        String contentPath = localFolderPath("index.json", context);
        if(TWXFileKit.fileExists(contentPath)) {
            TWXLogger.debug("Post processing content item: " + getId());

            TWXContentTemplate template = TWXContentRepository.contentTemplateByName(getContentTemplate(), getProjectId(), context, realm);
            if(template != null) {
                template.renderWithContentItemId(getId(), context, realm);
            }
        }
    }

    /**
     * Deletes the parent of the version folder, which is the whole uuid folder. That includes
     * every version and any temp folders made by localTempPath. It then recreates only the current
     * version folder, empty. localFolder runs twice here, and each run may open a Realm.
     */
    public void clearDiskCache(Context context) {
        File localPath = new File(localFolder(context));
        TWXFileKit.deleteItem(localPath.getParent());
        TWXFileKit.createDirectory(localFolder(context));
    }

    /**
     * On a managed object this setter must run inside a Realm write transaction.
     */
    public void updateDiskUsage(Context context) {
        String contentLocation = localFolder(context);
        setDiskUsage(TWXFileKit.fileSize(contentLocation));
    }

    /**
     * A null result means no error found. Both checks apply only when index.json exists; without
     * it the item passes. An empty template name is reported before a missing rendered index file.
     */
    public String validationErrors(Context context) {
        String jsonPath = localFolderPath("index.json", context);
        String htmlPath = localFolderPath(TWXAppConstants.kIndexFileName, context);

        if(TWXFileKit.fileExists(jsonPath)) {
            if(TextUtils.isEmpty(contentTemplate)) {
                return "Failed to determine template";
            }

            if(!TWXFileKit.fileExists(htmlPath)) {
                return "Failed to render template";
            }
        }

        return null;
    }

    /**
     * Joins the project name, the collection name, "detail" and this item's name, for example
     * "Mag/Issues/detail/Cover". Both project and collection links must be set, or the call
     * throws.
     */
    public String analyticsName() {
        return (getProject().getName() + "/" + getCollection().getName() + "/detail/" + getName());
    }

    /**
     * Central alias rule used by the path, queue and size methods: a non-empty targetContentItemId
     * wins over id.
     */
    public String getTargetId() {
        if(getTargetContentItemId() != null && !getTargetContentItemId().isEmpty()) {
            return getTargetContentItemId();
        }
        else {
            return getId();
        }
    }

    /**
     * A non-alias item returns its own contentSize. This branch is also taken when the target id
     * equals the item's own id. An alias returns the target's contentSize, or 0 when the target is
     * not found, using a Realm that is opened and then closed here.
     */
    public long getRealContentSize(Context context) {
        long size = 0;

        if(getTargetId().equals(getId())) {
            size = contentSize;
        }
        else {
            Realm realm = Realm.getDefaultInstance();
            TWXContentItem _item = TWXContentRepository.contentItemById(getTargetId(), context, realm);
            if(_item != null) {
                size = _item.getContentSize();
            }
            TWXContentRepository.closeRealm(realm);
        }

        return size;
    }
}
