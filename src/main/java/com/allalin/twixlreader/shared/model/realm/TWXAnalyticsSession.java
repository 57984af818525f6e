/*
 * Persists one analytics session as a Realm object and turns it into a JSON payload. Each public
 * getter and setter forwards to a realmGet$/realmSet$ pair. On an unmanaged instance that pair
 * reads or writes the field directly, and a Realm proxy subclass can override it to reach the
 * database. toDictionary sends the id, the device UUID, the project id and the start and end times
 * in whole seconds.
 */
package com.allalin.twixlreader.shared.model.realm;

import android.content.Context;

import com.allalin.twixlreader.shared.kits.TWXDeviceKit;

import io.realm.RealmObject;
import io.realm.TWXAnalyticsSessionRealmProxyInterface;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

import org.json.JSONObject;

public class TWXAnalyticsSession extends RealmObject implements TWXAnalyticsSessionRealmProxyInterface
{
    /**
     * As the Realm primary key it must be non-null and unique among stored sessions.
     */
    @PrimaryKey
    @Required
    private String id;
    private String sessionId;
    private String projectId;
    private Date startTime;
    private Date endTime;
    /**
     * provider and status are indexed, which speeds Realm queries that filter on them. Neither is
     * written by toDictionary.
     */
    @Index
    private String provider;
    @Index
    private int status;

    public TWXAnalyticsSession(){
        // Managed proxies need their Realm context injected on creation
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    // Getters and setters
    public void setId(String id){realmSet$id(id);}
    public String getId(){return realmGet$id();}

    public void setSessionId(String sessionId){realmSet$sessionId(sessionId);}
    public String getSessionId(){return realmGet$sessionId();}

    public void setProjectId(String projectId){
        realmSet$projectId(projectId);
    }
    public String getProjectId(){
        return realmGet$projectId();
    }

    public void setStartTime(Date startTime){realmSet$startTime(startTime);}
    public Date getStartTime(){return realmGet$startTime();}

    public void setEndTime(Date endTime){realmSet$endTime(endTime);}
    public Date getEndTime(){return realmGet$endTime();}

    public void setProvider(String provider){realmSet$provider(provider);}
    public String getProvider(){return realmGet$provider();}

    public void setStatus(int status){realmSet$status(status);}
    public int getStatus(){return realmGet$status();}

    /**
     * Both times must be set: a null start or end makes getTime() throw, and the declared
     * Exception carries that to the caller. Integer division turns milliseconds into seconds and
     * drops the remainder, so 1,699,999 ms becomes 1699. The sessionId, provider and status fields
     * are left out of the payload.
     */
    public JSONObject toDictionary(Context context) throws Exception{
        JSONObject s = new JSONObject();
        s.put("id", realmGet$id());
        s.put("uuid", TWXDeviceKit.getUUID(context));
        s.put("project_uuid", realmGet$projectId());
        s.put("start_time", realmGet$startTime().getTime() / 1000L);
        s.put("end_time", realmGet$endTime().getTime() / 1000L);
        return s;
    }

    /**
     * These accessors are what the public getters and setters call. A new persisted field needs
     * its own realmGet$/realmSet$ pair to behave the same way.
     */
    @Override
    public Date realmGet$endTime(){return endTime;}
    @Override
    public String realmGet$id(){return id;}
    @Override
    public String realmGet$projectId(){return projectId;}
    @Override
    public String realmGet$provider(){return provider;}
    @Override
    public String realmGet$sessionId(){return sessionId;}
    @Override
    public Date realmGet$startTime(){return startTime;}
    @Override
    public int realmGet$status(){return status;}

    @Override
    public void realmSet$endTime(Date endTime){this.endTime = endTime;}
    @Override
    public void realmSet$id(String id){this.id = id;}
    @Override
    public void realmSet$projectId(String projectId){this.projectId = projectId;}
    @Override
    public void realmSet$provider(String provider){this.provider = provider;}
    @Override
    public void realmSet$sessionId(String sessionId){this.sessionId = sessionId;}
    @Override
    public void realmSet$startTime(Date startTime){this.startTime = startTime;}
    @Override
    public void realmSet$status(int status){this.status = status;}
}
