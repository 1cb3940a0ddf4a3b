/*
 * Checks the Util helpers on small cases: path root replacement, writability of paths that do not
 * exist yet, removal of empty ancestor directories under a temporary directory, and a stream that
 * ends early.
 */
package telvabex.plugins.shared.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilTest {

    @TempDir
    Path dir;

    @Test
    void replacePathRootTakesTheNewRootsSeparator() {
        // "/VOL" is matched by root "/vol" ignoring case, and the rest takes backslashes because
        // the new root holds only backslashes.
        assertEquals("R:\\restore\\a\\b.mov", Util.replacePathRoot("/VOL/a/b.mov", "/vol", "R:\\restore"));
        // The new root already ends with '/', so no second separator is put before "a/b.mov".
        assertEquals("/restore/a/b.mov", Util.replacePathRoot("D:\\media\\a\\b.mov", "D:\\media", "/restore/"));
    }

    @Test
    void pathIsWritableLooksAtTheNearestExistingDirectory() throws IOException {
        assertTrue(Util.pathIsWritable(dir.resolve("new/dir/file.mov").toString()));
        Path file = Files.writeString(dir.resolve("file"), "x");
        // The nearest existing ancestor is a regular file, not a directory, so false is expected.
        assertFalse(Util.pathIsWritable(file.resolve("under-a-file.mov").toString()));
        assertFalse(Util.pathIsWritable("archive://account/vault/folder"));
    }

    @Test
    void removeAncestorsIfEmptyStopsAtTheFirstNonEmptyDirectory() throws IOException {
        Files.writeString(dir.resolve("keep"), "x");
        Path file = Files.createDirectories(dir.resolve("a/b")).resolve("f.mov");
        // "b" and then "a" are empty and expected to be deleted; the temporary directory holds
        // "keep", so it stays.
        Util.removeAncestorsIfEmpty(file);
        assertFalse(Files.exists(dir.resolve("a")));
        assertTrue(Files.exists(dir));
    }

    @Test
    void transferFailsWhenTheStreamEndsEarly() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The input gives 4 bytes and then end of stream, so the message is expected to report 4
        // of the 10 bytes.
        IOException ex = assertThrows(IOException.class, () -> Util.transfer(10, new ByteArrayInputStream(new byte[4]), out));
        assertEquals("Stream ended after 4 of 10 bytes", ex.getMessage());
    }
}
