package com.allalin.twixlreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.allalin.twixlreader.controllers.reader.TWXBrowseCollectionActivity;
import com.allalin.twixlreader.controllers.reader.TWXProjectActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import platform.PlatformServer;

@RunWith(RobolectricTestRunner.class)
public class TWXLaunchTest {

    @Before
    public void newProcess() throws Exception {
        TWXAppDriver.newProcess();
    }

    @After
    public void stopPlatform() {
        PlatformServer.stop();
    }

    @Test
    public void startReachesTheRootCollectionWithItsItems() throws Exception {
        TWXAppDriver.startPlatform();
        Robolectric.buildActivity(TWXMainActivity.class).setup();
        Activity project = TWXAppDriver.next(10);
        assertEquals(TWXProjectActivity.class, project.getClass());
        Activity browse = TWXAppDriver.next(20);
        assertEquals(TWXBrowseCollectionActivity.class, browse.getClass());
        TWXAppDriver.waitFor(2, () -> false);
        List<String> texts = TWXAppDriver.texts(browse);
        assertTrue(texts.toString(), texts.contains("InDesign article") && texts.contains("PDF with outline and link"));
    }
}
