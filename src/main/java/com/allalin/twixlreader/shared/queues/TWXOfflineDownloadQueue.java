/*
 * Tracks a batch of offline downloads and cover images and shows their combined progress in one
 * notification. execute registers a download with its size at 0 percent; progress and completed
 * update its percent; addImages and imageLoaded count images. The first registration of a batch
 * creates the builder and a timer that refreshes the bar every two seconds. Once every download
 * reaches 100 and every announced image is counted, the notification reads complete, the counters
 * reset and the timer stops, so the next call starts a new batch.
 */
package com.allalin.twixlreader.shared.queues;

import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;

import com.allalin.twixlreader.R;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.realm.TWXContentItem;

import io.realm.Realm;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import needle.Needle;

public final class TWXOfflineDownloadQueue {

    /**
     * Percent done per download id; its key set is the membership test for the whole queue.
     */
    private static Map<String, Integer> map=new HashMap<>();
    private static Map<String, Long> sizes=new HashMap<>();
    private static int images_total=0,images_loaded=0;
    /**
     * Sum of the sizes of downloads registered but not yet completed: execute adds to it and
     * completed subtracts.
     */
    public static long fileSize=0;
    private static Timer timer;
    /**
     * True while no batch is active. It gates creation of the builder and timer and suppresses
     * progress updates.
     */
    public static boolean needNewBuilder=true;

    private static NotificationCompat.Builder mBuilder;
    private static NotificationManager mNotifyManager;


    private TWXOfflineDownloadQueue() {
    }

    public static synchronized void progress(String id,String value){
        if (map.containsKey(id)){
            // Only ids already registered are updated. A non-numeric value makes parseInt throw
            // NumberFormatException.
            map.put(id,Integer.parseInt(value));

        }
    }

    public static synchronized void completed(String id){
        if (map.containsKey(id)){
            map.put(id,100);
            fileSize-=sizes.get(id);
            checkIfCompleted();
        }
    }

    private static synchronized void checkIfCompleted(){
        // An empty map gives 0 == 0, so the batch can finish on images alone.
        int total = map.size()*100,total_received = 0;
        for(Map.Entry<String, Integer> entry : map.entrySet()) {
            total_received = total_received + entry.getValue();
        }
        if (total==total_received && images_total==images_loaded){
            //completed
            mBuilder.setContentText("Download complete").setProgress(0,0,false);
            mNotifyManager.notify(0, mBuilder.build());
            map.clear();sizes.clear();
            images_total=0;images_loaded=0;
            timer.cancel();
            needNewBuilder=true;
        }
    }

    public static void imageLoaded(String id, String resp, Context c){
        if (resp.equals("success")) {

            Realm realm = Realm.getDefaultInstance();
            TWXContentItem item = TWXContentRepository.contentItemById(id, c, realm);
            realm.beginTransaction();
            if (item != null) {
                item.setCoverImageUrlOffline(item.getCoverImageUrl());
            }
            realm.commitTransaction();
            TWXContentRepository.closeRealm(realm);

        }
        // Counted whether or not the image loaded, so failed images still let the batch complete.
        images_loaded++;
        checkIfCompleted();
    }

    private static synchronized void setProgressNotification(){

        if (needNewBuilder){
            return;
        }

        int total = 0;
        for(Map.Entry<String, Integer> entry : map.entrySet()) {
            total = total + entry.getValue();
        }
        int download_progress=0,progress_images=0;
        if (map.size()>0)
            download_progress = Math.round((float) total/(map.size()*100)*100);
        if (images_total>0)
            progress_images = Math.round((float) images_loaded/images_total *100);

        int progress_total = 0;
        if (download_progress!=0 || progress_images>0)
            progress_total = Math.round((download_progress+progress_images)/2);
        mBuilder.setProgress(100, progress_total, false);

        mNotifyManager.notify(0, mBuilder.build());

    }

    public static synchronized boolean isInQueue(String id) {
        return map.containsKey(id);
    }

    public static void addImages(Context c,int total){
        images_total+=total;
        makeBuilderIfNeeded(c);
    }

    public static synchronized void execute(Runnable runnable, String id,Context c,long size) {
        // A duplicate id is ignored: no second task is scheduled, and its size is not added again.
        if (!map.containsKey(id)) {
            fileSize+=size;
            sizes.put(id,size);
            map.put(id, 0);
            makeBuilderIfNeeded(c);
            Needle.onBackgroundThread().withTaskType("download-offline").withThreadPoolSize(3).execute(runnable);
        }
    }

    private static void makeBuilderIfNeeded(Context c){
        if (mNotifyManager==null)
            mNotifyManager =(NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        if (!needNewBuilder) return;
        needNewBuilder=false;
        mBuilder = new NotificationCompat.Builder(c);
        mBuilder.setContentTitle("Download Offline")
                .setContentText("Download in progress")
                .setSmallIcon(R.drawable.ic_launcher);

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                setProgressNotification();
            }
        },0,2000);

    }
}
