package com.zego.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BizLiveRoomTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final byte[] sign = {1, 2, 3};

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void initAcceptsTheLibraryAndRefusesEachCheck() {
        BizLiveRoom room = new BizLiveRoom();
        Context other = new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return "org.example.app";
            }
        };
        assertFalse(room.init(1, sign, 3, other));
        assertFalse(room.init(0x100000000L, sign, 3, app));
        assertFalse(room.init(1, null, 0, app));
        assertFalse(room.init(1, sign, 2, app));
        assertFalse(room.uninit());
        assertEquals("com.zego.biz", app.getPackageName());
        assertTrue(room.init(0xFFFFFFFFL, sign, 3, app));
        assertTrue(room.uninit());
    }

    @Test
    public void setLogLevelChoosesAndMakesTheFolderAndClampsTheLevel() throws Exception {
        BizLiveRoom room = new BizLiveRoom();
        File dir = new File(app.getCacheDir(), "logs/" + System.nanoTime());
        assertTrue(room.setLogLevel(app, 7, dir.getPath()));
        assertTrue(read(new File(dir, "bizliveroom.log")).contains("setLogLevel 4 " + dir));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(room.setLogLevel(app, 3, null));
        assertTrue(read(new File(app.getExternalFilesDir(null), "bizliveroom.log")).contains("setLogLevel 3"));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertTrue(room.setLogLevel(app, 3, ""));
        assertTrue(read(new File(app.getFilesDir(), "bizliveroom.log")).contains("setLogLevel 3 " + app.getFilesDir()));
        assertFalse(room.setLogLevel(null, 3, dir.getPath()));
    }
}
