/*
 * Mutable holder for one analytics view event, filled in through setters and turned into a JSON
 * object by toDictionary.
 */
package com.allalin.twixlreader.shared.model.pojo;

import android.content.Context;

import com.allalin.twixlreader.shared.kits.TWXDeviceKit;

import java.util.Date;

import org.json.JSONObject;

public class TWXAnalyticsViewPojo {

    private String id;

    private String sessionId;

    private String viewType;

    private String viewMode;

    private Date createdOn;

    private String projectId;

    private String collectionId;

    private String contentItemId;

    private String analyticsName;

    private String orientation;

    private String provider;

    private int status;

    private int page;

    public TWXAnalyticsViewPojo() {
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewMode(String viewMode) {
        this.viewMode = viewMode;
    }

    public String getViewMode() {
        return viewMode;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    /**
     * The parameter names a UUID, and toDictionary writes this value under project_uuid.
     */
    public void setProjectId(String projectUuid) {
        this.projectId = projectUuid;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setCollectionId(String collectionUuid) {
        this.collectionId = collectionUuid;
    }

    public String getCollectionId() {
        return collectionId;
    }

    public void setContentItemId(String contentItemUuid) {
        this.contentItemId = contentItemUuid;
    }

    public String getContentItemId() {
        return contentItemId;
    }

    public void setAnalyticsName(String analyticsName) {
        this.analyticsName = analyticsName;
    }

    public String getAnalyticsName() {
        return analyticsName;
    }

    public void setOrientation(String orientation) {
        this.orientation = orientation;
    }

    public String getOrientation() {
        return orientation;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    /**
     * Uses snake_case keys. The uuid key carries the device UUID, not sessionId, and sessionId,
     * analyticsName, provider and status are not written. createdOn must be set, since it is read
     * without a check, and it is cut to whole seconds, e.g. 1500 ms becomes 1. Null string fields
     * are left out, because JSONObject.put with a null value removes the key.
     */
    public JSONObject toDictionary(Context context) throws Exception {
        JSONObject view = new JSONObject();
        view.put("id", id);
        view.put("uuid", TWXDeviceKit.getUUID(context));
        view.put("view_type", viewType);
        view.put("view_mode", viewMode);
        view.put("project_uuid", projectId);
        view.put("collection_uuid", collectionId);
        view.put("content_item_uuid", contentItemId);
        view.put("orientation", orientation);
        view.put("created_on", createdOn.getTime() / 1000);
        // page is a primitive, so an unset page is written as 0.
        view.put("page", page);
        return view;
    }

}
