package com.inter.firesdklib.download.core;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Rules of the download core: extendMap text, segment count and file size headers. */
@RunWith(RobolectricTestRunner.class)
public class DownloadRulesTest {

    /**
     * Values set on one object come back on a fresh one after writeExtendMap and parseExtendMap.
     */
    @Test
    public void extendMapRoundTripKeepsValuesAndTypes() {
        DownloadTaskInfo src = new DownloadTaskInfo();
        src.setPackageName("com.example.app");
        src.setVersionName("2.1");
        src.setVersionCode(21);
        // 9876543210 is above Integer.MAX_VALUE (2147483647), so it survives only if the public id
        // is written and read as a long.
        src.setPublic(9876543210L);
        src.setSilenceDownload(true);
        src.setDownloadSpeed(12.5);
        String text = src.writeExtendMap();
        // Separator only between pairs.
        assertFalse(text, text.startsWith(DownloadTaskInfo.SPLIT_KEY) || text.endsWith(DownloadTaskInfo.SPLIT_KEY));

        DownloadTaskInfo dst = new DownloadTaskInfo();
        dst.parseExtendMap(text);
        assertEquals("com.example.app", dst.getPackageName());
        assertEquals("2.1", dst.getVersionName());
        assertEquals(21, dst.getVersionCode());
        assertEquals(9876543210L, dst.getPublicId());
        assertTrue(dst.isSilenceDownload());
        // A delta of 0.0 means 12.5 must come back exactly.
        assertEquals(12.5, dst.getDownloadSpeed(), 0.0);
        // Each key comes back with its own type.
        assertTrue(dst.bundle.get(DownloadTaskInfo.DATA_VERSION_CODE) instanceof Integer);
        assertTrue(dst.bundle.get(DownloadTaskInfo.DATA_PUBLIC_ID) instanceof Long);
        assertTrue(dst.bundle.get(DownloadTaskInfo.DATA_SILENCE_DOWNLOAD) instanceof Boolean);
        assertTrue(dst.bundle.get(DownloadTaskInfo.DATA_DOWNLOAD_SPEED) instanceof Double);
        // Unset numeric and boolean keys are written as 0 / false.
        assertEquals(Integer.valueOf(0), dst.bundle.get(DownloadTaskInfo.DATA_ACTION_TYPE));
        assertEquals(Boolean.FALSE, dst.bundle.get(DownloadTaskInfo.DATA_WIFI_ONLY));
    }

    @Test
    public void extendMapSkipsBadTokensAndIgnoresEmptyText() {
        DownloadTaskInfo info = new DownloadTaskInfo();
        // Stray token, empty token, two separators, unknown key, then good keys.
        info.parseExtendMap("package_name-->a.b<>stray<><>version_code-->3-->4"
                + "<>bogus-->x<>action_type-->7<>version_name-->1.0");
        assertEquals("a.b", info.getPackageName());
        assertEquals("1.0", info.getVersionName());
        assertEquals(7, info.getActionType());
        // "version_code-->3-->4" has two separators, so the whole token is dropped rather than
        // read as 3.
        assertFalse(info.bundle.containsKey(DownloadTaskInfo.DATA_VERSION_CODE));
        assertFalse(info.bundle.containsKey("bogus"));
        assertFalse(info.bundle.containsKey("stray"));
        // Only package_name, action_type and version_name are kept: 3 entries.
        assertEquals(3, info.bundle.size());

        // Empty or null text leaves the bundle as it was.
        info.parseExtendMap("");
        info.parseExtendMap(null);
        assertEquals(3, info.bundle.size());
        assertEquals("a.b", info.getPackageName());
    }

    @Test
    public void segmentCountStepsAtInclusiveBoundaries() {
        // Each boundary is inclusive: 262144 and 524288 keep the lower count, and one byte more
        // adds a segment.
        assertEquals(1, FileDownloader.getSegmentationCnt(262144));
        assertEquals(2, FileDownloader.getSegmentationCnt(262145));
        assertEquals(2, FileDownloader.getSegmentationCnt(524288));
        assertEquals(3, FileDownloader.getSegmentationCnt(524289));
    }

    @Test
    public void fileSizePrefersContentRangeThenContentLength() throws Exception {
        // Content-Range total wins over Content-Length.
        assertEquals(1000, FileDownloader.getFileSize(conn("bytes 0-99/1000", "100")));
        // No Content-Range: Content-Length is used.
        assertEquals(500, FileDownloader.getFileSize(conn(null, "500")));
        // Neither header: -1.
        assertEquals(-1, FileDownloader.getFileSize(conn(null, null)));
        // Malformed total, or no "/" at all, falls back to Content-Length.
        assertEquals(500, FileDownloader.getFileSize(conn("bytes */abc", "500")));
        // Without a "/" there is no total to read.
        assertEquals(500, FileDownloader.getFileSize(conn("bytes 0-99", "500")));
    }

    /** A connection that only answers header lookups from a map. */
    private static HttpURLConnection conn(String contentRange, String contentLength) throws IOException {
        final Map<String, String> headers = new HashMap<String, String>();
        if (contentRange != null) {
            headers.put("Content-Range", contentRange);
        }
        if (contentLength != null) {
            headers.put("Content-Length", contentLength);
        }
        return new HttpURLConnection(new URL("http://x.example/a.apk")) {
            @Override
            public String getHeaderField(String name) {
                return headers.get(name);
            }

            @Override
            public void disconnect() {
            }

            @Override
            public boolean usingProxy() {
                return false;
            }

            @Override
            public void connect() {
            }
        };
    }
}
