/*
 * Checks PluginUtils on real files in temporary directories. It covers three things: encoding a
 * path list as one string and decoding it back, copying a file named by a Uri into a save
 * directory under a name not yet taken, and reading a file's extension. joinPaths and splitPaths
 * must round-trip any list of paths.
 */
package com.talmetia.musiceditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.net.Uri;

import app.plugin.PluginUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class PluginUtilsTest extends AppTest {
    @Test
    public void pathsSplitOnTheSeparatorDroppingBlanks() {
        // Split on ":|" gives " /a b.mp3 ", "", " " and "/c.mp4". The blanks are dropped and the
        // ends are trimmed, while the inner space of "a b" is kept.
        assertArrayEquals(new String[]{"/a b.mp3", "/c.mp4"}, PluginUtils.splitPaths(" /a b.mp3 :|:| :|/c.mp4"));
        // Null input gives an empty array rather than null.
        assertArrayEquals(new String[0], PluginUtils.splitPaths(null));
        String[] paths = {"/x/1.mp3", "/y/2.mp4"};
        assertArrayEquals(paths, PluginUtils.splitPaths(PluginUtils.joinPaths(paths)));
    }

    @Test
    public void copiesFromAUriGetAFreeNameAndNeedAnExtension() throws Exception {
        File dir = Files.createTempDirectory("src").toFile();
        File source = new File(dir, "take.m4a");
        Files.write(source.toPath(), new byte[]{4, 5});
        String saveDir = new File(dir, "saved").getPath();

        // "saved" does not exist yet, so the first copy creates it. Each copy of the same source
        // keeps the name if it is free, otherwise it takes the next numbered prefix "1_" then
        // "2_", and the absolute path comes back.
        for (String name : new String[]{"take.m4a", "1_take.m4a", "2_take.m4a"}) {
            assertEquals(new File(saveDir, name).getAbsolutePath(),
                    PluginUtils.copyFileFromUri(activity, Uri.fromFile(source), saveDir));
        }
        // The third copy still holds both source bytes.
        assertEquals(2, new File(saveDir, "2_take.m4a").length());
        File noExtension = new File(dir, "take");
        Files.write(noExtension.toPath(), new byte[]{1});
        // A source without an extension makes the copy throw IOException.
        assertThrows(IOException.class, () -> PluginUtils.copyFileFromUri(activity, Uri.fromFile(noExtension), saveDir));
    }

    @Test
    public void extensionIsAfterTheLastDotOfAnExistingFile() throws Exception {
        File dir = Files.createTempDirectory("ext").toFile();
        // The files are created because a missing file gives null whatever its name.
        for (String name : new String[]{"a.tar.gz", "name.", "plain"}) {
            new File(dir, name).createNewFile();
        }
        // Only the text after the last dot counts, so "a.tar.gz" gives "gz", not "tar.gz".
        assertEquals("gz", PluginUtils.getFileExtension(dir + "/a.tar.gz"));
        // A trailing dot gives null, not an empty string.
        assertNull(PluginUtils.getFileExtension(dir + "/name."));
        assertNull(PluginUtils.getFileExtension(dir + "/plain"));
        assertNull(PluginUtils.getFileExtension(dir + "/missing.mp3"));
    }
}
