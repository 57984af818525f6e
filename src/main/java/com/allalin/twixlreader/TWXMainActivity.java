/*
 * Launch activity that prepares the app and hands off to the first real screen. onCreate runs
 * startup tasks, gives plain-type apps a black full-screen background, and when content must be
 * moved to data storage, does the move on a worker thread behind a progress HUD before continuing.
 * startLoading records the system bar height, opens the login screen for reviewer apps or the
 * project screen otherwise, and finishes this activity.
 */
package com.allalin.twixlreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.widget.RelativeLayout;

import com.allalin.twixlreader.controllers.reader.TWXErrorActivity;
import com.allalin.twixlreader.controllers.reader.TWXProjectActivity;
import com.allalin.twixlreader.controllers.reviewer.TWXLoginActivity;
import com.allalin.twixlreader.shared.core.TWXLogger;
import com.allalin.twixlreader.shared.core.TWXTasks;
import com.allalin.twixlreader.shared.kits.TWXDeviceKit;
import com.allalin.twixlreader.shared.kits.TWXTranslationKit;
import com.allalin.twixlreader.shared.model.TWXContentRepository;
import com.allalin.twixlreader.shared.model.TWXPreferences;
import com.allalin.twixlreader.shared.model.TWXReaderSettings;
import com.allalin.twixlreader.views.base.TWXProgressHUD;

public final class TWXMainActivity extends Activity {

    /**
     * Kept so the background runnable can reach the activity as a Context.
     */
    private Context context;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        try {
            
            
            // Everything below is inside the same try, so a failure here skips straight to the
            // error activity.
            TWXTasks.performStartupTasks(this);
            
            
            
            TWXReaderSettings.TWXAppType appType = TWXReaderSettings.appType(this);
    
            
            // Only the plain app type gets this black layout; other types set no content view
            // here.
            if(appType == TWXReaderSettings.TWXAppType.TWXAppTypePlain){
                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        
                RelativeLayout rl = new RelativeLayout(this);
        
                rl.setBackgroundColor(Color.BLACK);
        
                setContentView(rl, lParams);
            }
    
    
            
    
            if (TWXContentRepository.checkIfMovesToDataAreNeeded(this)) {
        
        
        
        
                TWXProgressHUD.showMessage(translate(R.string.upgrading), context);
        
                // The move runs off the UI thread; this runnable executes outside onCreate's try,
                // so the catch below does not cover it.
                new Thread(new Runnable() {
                    public void run() {
            
                        TWXContentRepository.moveEverythingToData(context);
            
                        // Dismissing the HUD and starting the next activity must happen back on
                        // the UI thread.
                        TWXMainActivity.this.runOnUiThread(new Runnable() {
                            public void run() {
                                TWXProgressHUD.dismiss();
                                startLoading();
                            }
                        });
            
                    }
                }).start();
    
            } else {
                startLoading();
            }
    
        } catch (Exception e) {
            TWXLogger.error(e);
            Intent intent = new Intent(this,TWXErrorActivity.class);
            intent.putExtra("errorMessage",e.getLocalizedMessage());
            // This path does not call finish(), so this activity stays behind the error screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        }
        
    }
    
    
    
    
    protected String translate(@StringRes int key) {
        return TWXTranslationKit.translate(this, key);
    }
    
    private void startLoading() {
        
        
        
        int totalSystemBarHeight = TWXDeviceKit.getTotalSystemBarHeight(this);
    
        // The measured height is saved to preferences before this activity finishes.
        TWXPreferences.setSystemBarHeight(totalSystemBarHeight, this);
    
        
        
        if (TWXReaderSettings.appType(this) == TWXReaderSettings.TWXAppType.TWXAppTypeReviewer) {
            Intent intent = new Intent(this, TWXLoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, TWXProjectActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        
        // Finishing removes this launch screen, so Back from the next activity does not return
        // here.
        finish();
    }
    
}
