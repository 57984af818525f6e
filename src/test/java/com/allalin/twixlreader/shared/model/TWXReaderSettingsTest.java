package com.allalin.twixlreader.shared.model;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TWXReaderSettingsTest {

    @Test
    public void readsTheSettingsAssetAsThePlainApp() {
        final Context context = RuntimeEnvironment.getApplication();
        assertEquals(TWXReaderSettings.TWXAppType.TWXAppTypePlain, TWXReaderSettings.appType(context));
        assertEquals("http://localhost:8080/api/2/", TWXReaderSettings.apiUrlString(context));
    }
}
