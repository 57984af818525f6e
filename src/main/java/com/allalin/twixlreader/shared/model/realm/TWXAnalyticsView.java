/*
 * Persists one analytics view record as a Realm object and builds the JSON sent for it. Public
 * getters and setters delegate to realmGet$/realmSet$ methods, which touch the fields directly
 * unless a Realm proxy subclass overrides them. sessionId links a view to a session only by string
 * value, with no declared relation object. toDictionary combines the stored fields with the device
 * UUID from TWXDeviceKit and converts createdOn to seconds.
 */
package com.allalin.twixlreader.shared.model.realm;

import android.content.Context;

import com.allalin.twixlreader.shared.kits.TWXDeviceKit;

import io.realm.RealmObject;
import io.realm.TWXAnalyticsViewRealmProxyInterface;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

import org.json.JSONObject;

public class TWXAnalyticsView extends RealmObject implements TWXAnalyticsViewRealmProxyInterface {
    /**
     * As the Realm primary key it must be non-null and unique among stored views.
     */
    @PrimaryKey
    @Required
    private String id;
    private String sessionId;
    private String projectId;
    private String collectionId;
    private String contentItemId;
    private String orientation;
    private Date createdOn;
    /**
     * viewType and viewMode are free strings, and nothing here limits them to particular values.
     */
    private String viewType;
    private String viewMode;
    /**
     * Stored and exposed through its getter, but not placed in the toDictionary output.
     */
    private String analyticsName;
    /**
     * Defaults to 0 when never set, and that 0 is sent as is in the JSON.
     */
    private int page;
    /**
     * provider and status are indexed for Realm queries and are not part of the JSON payload.
     */
    @Index
    private String provider;
    @Index
    private int status;

    public TWXAnalyticsView(){
        // Managed proxies need their Realm context injected on creation
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public void setId(String id){realmSet$id(id);}
    public String getId(){return realmGet$id();}

    public void setSessionId(String sessionId){realmSet$sessionId(sessionId);}
    public String getSessionId(){return realmGet$sessionId();}

    public void setViewType(String viewType){realmSet$viewType(viewType);}
    public String getViewType(){return realmGet$viewType();}

    public void setViewMode(String viewMode){realmSet$viewMode(viewMode);}
    public String getViewMode(){return realmGet$viewMode();}

    public void setCreatedOn(Date createdOn){realmSet$createdOn(createdOn);}
    public Date getCreatedOn(){return realmGet$createdOn();}

    public void setProjectId(String projectId){
        realmSet$projectId(projectId);
    }
    public String getProjectId(){
        return realmGet$projectId();
    }

    public void setCollectionId(String collectionId){realmSet$collectionId(collectionId);}
    public String getCollectionId(){return realmGet$collectionId();}

    public void setContentItemId(String contentItemId){realmSet$contentItemId(contentItemId);}
    public String getContentItemId(){return realmGet$contentItemId();}

    public void setAnalyticsName(String analyticsName){realmSet$analyticsName(analyticsName);}
    public String getAnalyticsName(){return realmGet$analyticsName();}

    public void setOrientation(String orientation){realmSet$orientation(orientation);}
    public String getOrientation(){return realmGet$orientation();}

    public void setProvider(String provider){realmSet$provider(provider);}
    public String getProvider(){return realmGet$provider();}

    public void setStatus(int status){realmSet$status(status);}
    public int getStatus(){return realmGet$status();}

    public void setPage(int page){realmSet$page(page);}
    public int getPage(){return realmGet$page();}


    /**
     * createdOn must be set or getTime() throws, which reaches the caller through the declared
     * Exception. Android's JSONObject.put drops the key when the value is null, so a view with no
     * collectionId or contentItemId is sent without those keys rather than with nulls.
     */
    public JSONObject toDictionary(Context context) throws Exception {
        JSONObject s = new JSONObject();
        s.put("id", realmGet$id());
        s.put("uuid", TWXDeviceKit.getUUID(context));
        s.put("view_type", realmGet$viewType());
        s.put("view_mode", realmGet$viewMode());
        s.put("project_uuid", realmGet$projectId());
        s.put("collection_uuid", realmGet$collectionId());
        s.put("content_item_uuid", realmGet$contentItemId());
        s.put("orientation", realmGet$orientation());
        // Integer division drops the milliseconds, so 1,234,999 ms gives 1234.
        s.put("created_on", realmGet$createdOn().getTime() / 1000L);
        s.put("page", realmGet$page());
        return s;
    }

    /**
     * These overrides are the storage path for every public accessor above. A new field needs a
     * matching realmGet$/realmSet$ pair here to be read and written the same way.
     */
    @Override
    public String realmGet$analyticsName(){return analyticsName;}
    @Override
    public String realmGet$collectionId(){return collectionId;}
    @Override
    public String realmGet$contentItemId(){return contentItemId;}
    @Override
    public Date realmGet$createdOn(){return createdOn;}
    @Override
    public String realmGet$id(){return id;}
    @Override
    public String realmGet$orientation(){return orientation;}
    @Override
    public int realmGet$page(){return page;}
    @Override
    public String realmGet$projectId(){return projectId;}
    @Override
    public String realmGet$provider(){return provider;}
    @Override
    public String realmGet$sessionId(){return sessionId;}
    @Override
    public int realmGet$status(){return status;}
    @Override
    public String realmGet$viewMode(){return viewMode;}
    @Override
    public String realmGet$viewType(){return viewType;}

    @Override
    public void realmSet$analyticsName(String analyticsName){this.analyticsName = analyticsName;}
    @Override
    public void realmSet$collectionId(String collectionId){this.collectionId = collectionId;}
    @Override
    public void realmSet$contentItemId(String contentItemId){this.contentItemId = contentItemId;}
    @Override
    public void realmSet$createdOn(Date createdOn){this.createdOn = createdOn;}
    @Override
    public void realmSet$id(String id){this.id = id;}
    @Override
    public void realmSet$orientation(String orientation){this.orientation = orientation;}
    @Override
    public void realmSet$page(int page){this.page = page;}
    @Override
    public void realmSet$projectId(String projectId){this.projectId = projectId;}
    @Override
    public void realmSet$provider(String provider){this.provider = provider;}
    @Override
    public void realmSet$sessionId(String sessionId){this.sessionId = sessionId;}
    @Override
    public void realmSet$status(int status){this.status = status;}
    @Override
    public void realmSet$viewMode(String viewMode){this.viewMode = viewMode;}
    @Override
    public void realmSet$viewType(String viewType){this.viewType = viewType;}
}
