package com.inter.firesdklib.utils;

import com.inter.firesdklib.bean.BannerInfo;
import com.inter.firesdklib.bean.BannerListInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Formatting and lookup helpers: sizes, stars, file names and banner groups. */
@RunWith(RobolectricTestRunner.class)
public class FormatRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void appSizeAndStars() {
        // The expected decimals use '.', so the default locale is pinned to US and restored in
        // finally.
        Locale old = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            // Under 1 MiB: whole KiB, truncated.
            assertEquals("512K", StringUtils.getAppSize(524288));
            // 1023 bytes truncate to 0K, not 1K.
            assertEquals("0K", StringUtils.getAppSize(1023));
            // One byte under 1 MiB: 1023.999 KiB truncates to 1023K, still below the "M" form.
            assertEquals("1023K", StringUtils.getAppSize(1048575));
            // From 1 MiB: one decimal and "M".
            assertEquals("1.0M", StringUtils.getAppSize(1048576));
            // 1572864 = 1.5 × 1048576.
            assertEquals("1.5M", StringUtils.getAppSize(1572864));
        } finally {
            Locale.setDefault(old);
        }
        // Half, odd values rounded up.
        assertEquals(4, StringUtils.dealWithStars(7));
        assertEquals(4, StringUtils.dealWithStars(8));
        assertEquals(0, StringUtils.dealWithStars(0));
        assertEquals(5, StringUtils.dealWithStars(10));
    }

    @Test
    public void fileNameHelpers() {
        assertEquals("abc.apk", FileUtils.getFileNameFromUrl("http://h.example/x/abc.apk?pid=1"));
        assertEquals("abc.apk", FileUtils.getFileNameFromUrl("http://h.example/x/abc.apk"));
        // A '/' inside the query does not change the name taken from the path.
        assertEquals("abc.apk", FileUtils.getFileNameFromUrl("http://h.example/x/abc.apk?from=a/b"));
        // Only the last extension is dropped: file.tar.gz gives file.tar, without its folder.
        assertEquals("file.tar", FileUtils.getFileNameWithoutExtension("/a/b/file.tar.gz"));
        assertEquals("/a/b/file", FileUtils.getFilePathWithoutExtension("/a/b/file.apk"));
        // A path with no extension comes back unchanged, and null gives null.
        assertEquals("/a/b/file", FileUtils.getFilePathWithoutExtension("/a/b/file"));
        assertNull(FileUtils.getFilePathWithoutExtension(null));
        assertEquals("b.apk", FileUtils.getFileName("/a/b.apk"));
        assertEquals("b.apk", FileUtils.getFileName("b.apk"));
        // Bare name has no folder; a path gives its parent; an existing dir is kept whole.
        assertEquals("", FileUtils.getFolderName("x.apk"));
        assertEquals("/a/b", FileUtils.getFolderName("/a/b/c.apk"));
        String dir = tmp.getRoot().getPath();
        assertEquals(dir, FileUtils.getFolderName(dir));
    }

    @Test
    public void renameCreatesFolderAndReplacesDestination() throws Exception {
        File src = write("src.apk", "first");
        // The folders new/sub do not exist yet; the rename has to create them.
        File dest = new File(tmp.getRoot(), "new/sub/dest.apk");
        assertTrue(FileUtils.renameFileOrDir(src.getPath(), dest.getPath()));
        assertFalse(src.exists());
        assertEquals("first", read(dest));

        // An existing destination is replaced.
        File second = write("second.apk", "second");
        // dest.apk already exists at this point, so the rename must replace it.
        assertTrue(FileUtils.renameFileOrDir(second.getPath(), dest.getPath()));
        assertEquals("second", read(dest));

        // A missing source fails and leaves the destination alone.
        assertFalse(FileUtils.renameFileOrDir(new File(tmp.getRoot(), "none").getPath(), dest.getPath()));
        assertEquals("second", read(dest));
    }

    @Test
    public void bannerInfoByGroup() {
        BannerInfo apps = banner(1);
        BannerInfo popup = banner(2);
        BannerListInfo list = new BannerListInfo();
        // Null entries are skipped.
        list.setBannersInfos(new ArrayList<BannerInfo>(Arrays.asList(null, popup, apps)));
        // Lookup goes by banner group id, not position: apps is last in the list.
        assertSame(apps, list.getBannerInfoByType(1));
        assertSame(popup, list.getBannerInfoByType(2));

        list.setBannersInfos(Collections.singletonList(popup));
        // No matching group gives null rather than another group's entry.
        assertNull(list.getBannerInfoByType(1));
        list.setBannersInfos(Collections.singletonList(apps));
        assertNull(list.getBannerInfoByType(2));

        list.setBannersInfos(null);
        // A null list gives null rather than throwing.
        assertNull(list.getBannerInfoByType(1));
    }

    /**
     * A BannerInfo with only its group id set.
     */
    private static BannerInfo banner(int group) {
        BannerInfo info = new BannerInfo();
        info.setBannerGroupId(group);
        return info;
    }

    private File write(String name, String text) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
