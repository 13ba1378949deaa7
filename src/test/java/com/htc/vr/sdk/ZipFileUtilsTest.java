/*
 * Writes an in-memory zip holding a readme, a directory entry, a nested file and two dot-prefixed
 * relative paths, then reads it back with ZipFileUtils. Only the nested file may reach fileMap,
 * the readme text must land in readme, and a null stream must leave fileMap null.
 */
package com.htc.vr.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZipFileUtilsTest {
    @Test
    public void modelZipBecomesANameToBytesMapWithoutReadmeDirectoriesOrEscapingPaths() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String[][] entries = {{"Readme.txt", "model notes"}, {"model/", ""}, {"model/hand.obj", "v 1 2 3"},
                    {"../evil.obj", "x"}, {"./local.obj", "y"}};
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes());
                zip.closeEntry();
            }
        }
        ZipFileUtils model = new ZipFileUtils(new ByteArrayInputStream(bytes.toByteArray()));
        // Of five entries only model/hand.obj stays: the readme moves to readme, and the
        // directory, "../evil.obj" and "./local.obj" are dropped.
        assertEquals(1, model.fileMap.size());
        assertArrayEquals("v 1 2 3".getBytes(), model.fileMap.get("model/hand.obj"));
        assertEquals("model notes", model.readme);
        assertNull(new ZipFileUtils(null).fileMap);
    }
}
