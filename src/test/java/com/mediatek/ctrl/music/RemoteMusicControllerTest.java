package com.mediatek.ctrl.music;

import static org.junit.Assert.assertEquals;

import com.jalrarel.main.Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteMusicControllerTest {

    @Test
    public void connectionSendsHelloAndGetInfoIsAnswered() throws Exception {
        Watch watch = Watch.connect();
        assertEquals("mtk_msctrl msctrl_apk 0 0 4 E FF", watch.greeting);
        watch.send("mtk_msctrl msctrl_apk 0 0 9 7");
        assertEquals("mtk_msctrl msctrl_apk 0 0 27 9 7 00 31 0  30 1 0 32 1 0 FF", watch.read());
    }
}
