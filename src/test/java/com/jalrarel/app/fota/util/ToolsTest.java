package com.jalrarel.app.fota.util;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commandRunsInDirectoryOrGivesNull() throws Exception {
        File dir = tmp.newFolder();
        new File(dir, "a.txt").createNewFile();
        assertEquals("a.txt\n", Tools.runCommand(new String[] {"ls"}, dir.getPath()));
        assertNull(Tools.runCommand(new String[] {"no-such-command-x"}, dir.getPath()));
    }

    @Test
    public void charStrDropsLineBreaksAndControls() {
        assertEquals("SN 12", Tools.getCharStr("\tSN 12\r\n\u0000\u007f"));
    }
}
