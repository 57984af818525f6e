/*
 * Realm-persisted record holding a title, a summary, a product identifier and an integer duration.
 * It is tied to a project both by id and by an object link, and it holds no logic beyond
 * accessors.
 */
package com.allalin.twixlreader.shared.model.realm;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

public class TWXDuration extends RealmObject {

    /**
     * Required primary key; Realm rejects a null id and treats this value as the record's
     * identity.
     */
    @PrimaryKey
    @Required
    private String id;
    /**
     * projectId and project are set separately, so nothing here keeps them pointing at the same
     * project.
     */
    private String projectId;
    private TWXProject project;
    private String title;
    private String summary;
    private String productIdentifier;
    /**
     * Plain int with no unit or range check here; a record whose duration was never set reads 0.
     */
    private int duration;
    private String sessionId;

    public TWXDuration() {
    }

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

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getSummary() {
        return summary;
    }

    public void setProductIdentifier(String productIdentifier) {
        this.productIdentifier = productIdentifier;
    }

    public String getProductIdentifier() {
        return productIdentifier;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }
}
