/*
 * Stores download tasks and their segments in a SQLite database reached through one shared
 * instance. Each task row and each segment row carries a text unique id, and segments are matched
 * to their task through it. Segment rows are further told apart by their segment id. Reads use
 * select * and take columns by fixed position, so the index constants must follow the column order
 * of the CREATE statements. Writes build ContentValues through fillTaskValues or fillSegValues.
 * Write methods return 0 on success, -1 when the insert fails or no row is affected, and -2 when
 * an exception is caught; read methods return null on an exception.
 */
package com.inter.firesdklib.download.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.inter.firesdklib.common.SdkConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DownloadDataBase extends BaseDatabase {

    /**
     * Name of the task table, used both when the table is created and in every task query, so the
     * two must agree.
     */
    public static String TABLE_NAME_DOWNLOAD_TASK = "dowload_task";
    /**
     * Name of the segment table, shared by onCreate and every segment query in the same way as the
     * task table name.
     */
    public static String TABLE_NAME_DOWNLOAD_SEG = "dowload_seg";

    public static final String DATABASE_NAME = "downloader";
    public static final int VERSION = 1;

    private DownloadDataBase(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        // The handle is fetched once here and reused by every query and write below.
        mSqLiteDatabase = getDataBase();
    }

    /**
     * volatile makes a fully built instance visible to other threads when getInstance checks it
     * outside the lock.
     */
    private static volatile DownloadDataBase mInstance;

    /**
     * Double-checked locking: the unlocked check skips synchronization once the instance exists,
     * and the second check inside the lock stops two threads that both saw null from each building
     * one. SdkConfig.mAppCtx is read only on the first call that builds the instance.
     */
    public static DownloadDataBase getInstance() {
        if (mInstance == null) {
            synchronized (DownloadDataBase.class) {
                if (mInstance == null) {
                    mInstance = new DownloadDataBase(SdkConfig.mAppCtx);
                }
            }
        }
        return mInstance;
    }

    /**
     * Runs when the database file is first created. Column order here fixes the positions that the
     * COLUMN_INDEX_* constants rely on.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fifteen columns in order. The _id column is autoincrementing, and unique_id has no
        // UNIQUE constraint, so duplicate unique ids are possible at this level.
        db.execSQL("CREATE TABLE " + TABLE_NAME_DOWNLOAD_TASK + "("
                + DownloadTaskInfoColumn.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DownloadTaskInfoColumn.COLUMN_UNIQUE_ID + " TEXT,"
                + DownloadTaskInfoColumn.COLUMN_DOWNLOAD_URL + " TEXT,"
                + DownloadTaskInfoColumn.COLUMN_LOCAL_PATH + " TEXT,"
                + DownloadTaskInfoColumn.COLUMN_TEMP_PATH + " TEXT,"
                + DownloadTaskInfoColumn.COLUMN_ICON_URL + " TEXT,"
                + DownloadTaskInfoColumn.COLUMN_SHOW_NAME + " TEXT,"
                + DownloadTaskInfoColumn.COLUMN_FILE_SIZE + " INTEGER,"
                + DownloadTaskInfoColumn.COLUMN_DOWNLOAD_SIZE + " INTEGER,"
                + DownloadTaskInfoColumn.COLUMN_RES_TYPE + " INTEGER,"
                + DownloadTaskInfoColumn.COLUMN_STATE + " INTEGER,"
                + DownloadTaskInfoColumn.COLUMN_TIME + " BIGINT,"
                + DownloadTaskInfoColumn.COLUMN_ERR_CODE + " INTEGER,"
                + DownloadTaskInfoColumn.COLUMN_BP_SUPPORT + " BOOLEAN,"
                + DownloadTaskInfoColumn.COLUMN_EXTEND_MAP + " TEXT" + ");"
        );

        // Seven columns in order, matching DownloadTaskSegInfoColumn's indexes 0 to 6. Segments
        // point to their task only through the unique_id text, with no foreign key.
        db.execSQL("CREATE TABLE " + TABLE_NAME_DOWNLOAD_SEG + "("
                + DownloadTaskSegInfoColumn.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + DownloadTaskSegInfoColumn.COLUMN_UNIQUE_ID + " TEXT,"
                + DownloadTaskSegInfoColumn.COLUMN_SEG_ID + " INTEGER,"
                + DownloadTaskSegInfoColumn.COLUMN_OFFSET + " INTEGER,"
                + DownloadTaskSegInfoColumn.COLUMN_SEG_SIZE + " INTEGER,"
                + DownloadTaskSegInfoColumn.COLUMN_DOWNLOAD_SIZE + " INTEGER,"
                + DownloadTaskSegInfoColumn.COLUMN_STATE + " INTEGER" + ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs one step per version in ascending order. For example, oldVersion 1 and newVersion 3
        // call upgradeTo(2) and then upgradeTo(3).
        for (int v = oldVersion + 1; v <= newVersion; v++) {
            upgradeTo(db, v);
        }
    }

    private void upgradeTo(SQLiteDatabase db, int version) {
    }

    /**
     * Column names for the task table, with positional indexes used when reading select * results.
     */
    public static final class DownloadTaskInfoColumn {

        /**
         * Row ID. <P>Type: INTEGER</P>
         */
        public static final String COLUMN_ID = "_id";

        /**
         * The unique ID of a download. <P>Type: TEXT</P>
         */
        public static final String COLUMN_UNIQUE_ID = "unique_id";

        /**
         * The URI of the network resource to download. <P>Type: TEXT</P>
         */
        public static final String COLUMN_DOWNLOAD_URL = "download_url";

        /**
         * The path of the local file.
         * <P>Type: TEXT</P>
         */
        public static final String COLUMN_LOCAL_PATH = "local_path";

        /**
         * The path of the temp file.
         * <P>Type: TEXT</P>
         */
        public static final String COLUMN_TEMP_PATH = "temp_path";

        /**
         * URI`s Path pointing icon
         * <P>Type: TEXT</P>
         */
        public static final String COLUMN_ICON_URL = "icon_url";

        /**
         * show name.
         * <P>Type: TEXT</P>
         */
        public static final String COLUMN_SHOW_NAME = "show_name";

        /**
         * The size of the download, in bytes.
         * <P>Type: INTEGER</P>
         */
        public static final String COLUMN_FILE_SIZE = "file_size";

        /**
         * The size of the have been downloaded
         * <P>Type: INTEGER</P>
         */
        public static final String COLUMN_DOWNLOAD_SIZE = "download_size";

        /**
         * res type.
         * <P>Type: INTEGER</P>
         */
        public static final String COLUMN_RES_TYPE = "res_type";

        /**
         * state.
         * <P>Type: INTEGER</P>
         */
        public static final String COLUMN_STATE = "state";

        /**
         * time.
         * <P>Type: BIGINT</P>
         */
        public static final String COLUMN_TIME = "time";

        /**
         * error code.
         * <P>Type: INTEGER</P>
         */
        public static final String COLUMN_ERR_CODE = "err_code";

        /**
         * support breakpoint.
         * <P>Type: BOOLEAN</P>
         */
        public static final String COLUMN_BP_SUPPORT = "bp_support";

        /**
         * extend map data.
         * <P>Type: TEXT</P>
         */
        public static final String COLUMN_EXTEND_MAP = "extend_map";

        /**
         * Each index is the column's position in the CREATE TABLE statement. extend_map is the
         * fifteenth column, so its index is 14; adding or reordering columns there means
         * renumbering these.
         */
        public static final int COLUMN_INDEX_ID = 0;
        public static final int COLUMN_INDEX_UNIQUE_ID = 1;
        public static final int COLUMN_INDEX_DOWNLOAD_URL = 2;
        public static final int COLUMN_INDEX_LOCAL_PATH = 3;
        public static final int COLUMN_INDEX_TEMP_PATH = 4;
        public static final int COLUMN_INDEX_ICON_URL = 5;
        public static final int COLUMN_INDEX_SHOW_NAME = 6;
        public static final int COLUMN_INDEX_FILE_SIZE = 7;
        public static final int COLUMN_INDEX_DOWNLOAD_SIZE = 8;
        public static final int COLUMN_INDEX_RES_TYPE = 9;
        public static final int COLUMN_INDEX_STATE = 10;
        public static final int COLUMN_INDEX_TIME = 11;
        public static final int COLUMN_INDEX_ERR_CODE = 12;
        public static final int COLUMN_INDEX_BP_SUPPORT = 13;
        public static final int COLUMN_INDEX_EXTEND_MAP = 14;
    }

    /**
     * Column names for the segment table, with positional indexes used when reading select *
     * results.
     */
    public static class DownloadTaskSegInfoColumn {

        /**
         * Row ID. <P>Type: INTEGER</P>
         */
        public static final String COLUMN_ID = "_id";

        /**
         * task unique id
         * <P>Type: TEXT</P>
         */
        public static final String COLUMN_UNIQUE_ID = "unique_id";

        /**
         * segment id
         * <P>Type: INTEGER</P>
         */
        public static final String COLUMN_SEG_ID = "segId";

        /**
         * offset
         * <P>Type: INTEGER</P>
         */
        public static final String COLUMN_OFFSET = "offset";

        /**
         * segment size
         * <P>Type: INTEGER</P>
         */
        public static final String COLUMN_SEG_SIZE = "segSize";

        /**
         * download size
         * <P>Type: INTEGER</P>
         */
        public static final String COLUMN_DOWNLOAD_SIZE = "downloadSize";

        /**
         * state.
         * <P>Type: INTEGER</P>
         */
        public static final String COLUMN_STATE = "state";

        /**
         * Indexes follow the order of the segment CREATE TABLE; segId is third, so its index is 2.
         */
        public static final int COLUMN_INDEX_ID = 0;
        public static final int COLUMN_INDEX_UNIQUE_ID = 1;
        public static final int COLUMN_INDEX_SEG_ID = 2;
        public static final int COLUMN_INDEX_OFFSET = 3;
        public static final int COLUMN_INDEX_SEG_SIZE = 4;
        public static final int COLUMN_INDEX_DOWNLOAD_SIZE = 5;
        public static final int COLUMN_INDEX_STATE = 6;
    }

    /**
     * Loads every task keyed by unique id. An empty table gives an empty map, while a caught
     * exception gives null, so callers must handle both.
     */
    public HashMap<String, DownloadTaskInfo> queryAllDownloadTaskInfo() {
        Cursor cursor = null;
        try {
            cursor = mSqLiteDatabase.rawQuery("select * from " + TABLE_NAME_DOWNLOAD_TASK, null);
            return cursorToMap(cursor);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing here covers both the normal return and the exception path; cursorToMap
            // itself never closes the cursor.
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Builds a map from the matching rows and picks the entry for uniqueId. When no row matches,
     * map.get returns null, which is the same result as a caught exception.
     */
    public DownloadTaskInfo queryDownloadTaskInfoByUniqueId(String uniqueId) {
        Cursor cursor = null;
        try {
            cursor = mSqLiteDatabase.rawQuery("select * from " + TABLE_NAME_DOWNLOAD_TASK + " where " + DownloadTaskInfoColumn.COLUMN_UNIQUE_ID + " = ?", new String[]{uniqueId});
            HashMap<String, DownloadTaskInfo> map = cursorToMap(cursor);
            return map.get(uniqueId);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Reads rows from the cursor's current position to the end, building one DownloadTaskInfo per
     * row from fixed column positions. Rows are keyed by unique id, so if two rows share one, the
     * later row replaces the earlier in the map. The caller owns the cursor and must close it.
     */
    public HashMap<String, DownloadTaskInfo> cursorToMap(Cursor cursor) {
        HashMap<String, DownloadTaskInfo> taskInfoMap = new HashMap<>();
        while (cursor.moveToNext()) {
            DownloadTaskInfo info = new DownloadTaskInfo();
            info.setId(cursor.getLong(DownloadTaskInfoColumn.COLUMN_INDEX_ID));
            info.setUniqueId(cursor.getString(DownloadTaskInfoColumn.COLUMN_INDEX_UNIQUE_ID));
            info.setDownloadUrl(cursor.getString(DownloadTaskInfoColumn.COLUMN_INDEX_DOWNLOAD_URL));
            info.setLocalPath(cursor.getString(DownloadTaskInfoColumn.COLUMN_INDEX_LOCAL_PATH));
            info.setIconUrl(cursor.getString(DownloadTaskInfoColumn.COLUMN_INDEX_ICON_URL));

            info.setFileSize(cursor.getInt(DownloadTaskInfoColumn.COLUMN_INDEX_FILE_SIZE));
            info.setDownloadSize(cursor.getInt(DownloadTaskInfoColumn.COLUMN_INDEX_DOWNLOAD_SIZE));

            info.setTempPath(cursor.getString(DownloadTaskInfoColumn.COLUMN_INDEX_TEMP_PATH));
            info.setShowName(cursor.getString(DownloadTaskInfoColumn.COLUMN_INDEX_SHOW_NAME));
            info.setResType(cursor.getInt(DownloadTaskInfoColumn.COLUMN_INDEX_RES_TYPE));
            info.setState(cursor.getInt(DownloadTaskInfoColumn.COLUMN_INDEX_STATE));
            info.setTime(cursor.getLong(DownloadTaskInfoColumn.COLUMN_INDEX_TIME));
            info.setErrCode(cursor.getInt(DownloadTaskInfoColumn.COLUMN_INDEX_ERR_CODE));
            // The boolean is stored as an integer, so any value above 0 reads as true; a stored 1
            // gives true and 0 gives false.
            info.setBpSupport(cursor.getInt(DownloadTaskInfoColumn.COLUMN_INDEX_BP_SUPPORT) > 0);

            // The raw text is kept on the info object and also handed to parseExtendMap, so both
            // forms come from the same stored string.
            String extendMap = cursor.getString(DownloadTaskInfoColumn.COLUMN_INDEX_EXTEND_MAP);
            info.setExtendMap(extendMap);
            info.parseExtendMap(extendMap);

            taskInfoMap.put(info.getUniqueId(), info);
        }

        return taskInfoMap;
    }

    /**
     * Loads every segment row and groups them into lists keyed by task unique id. A list holds
     * segments in the order the cursor returns them. No rows give an empty map, and an exception
     * gives null.
     */
    public HashMap<String, List<DownloadTaskSegInfo>> queryAllDownloadTaskSegInfo() {
        Cursor cursor = null;
        try {
            cursor = mSqLiteDatabase.rawQuery("select * from " + TABLE_NAME_DOWNLOAD_SEG, null);

            HashMap<String, List<DownloadTaskSegInfo>> map = new HashMap<>();
            while (cursor.moveToNext()) {
                DownloadTaskSegInfo info = new DownloadTaskSegInfo();
                info.setId(cursor.getInt(DownloadTaskSegInfoColumn.COLUMN_INDEX_ID));
                info.setUniqueId(cursor.getString(DownloadTaskSegInfoColumn.COLUMN_INDEX_UNIQUE_ID));
                info.setSegId(cursor.getInt(DownloadTaskSegInfoColumn.COLUMN_INDEX_SEG_ID));
                info.setDownloadSize(cursor.getInt(DownloadTaskSegInfoColumn.COLUMN_INDEX_DOWNLOAD_SIZE));
                info.setOffset(cursor.getInt(DownloadTaskSegInfoColumn.COLUMN_INDEX_OFFSET));
                info.setSegSize(cursor.getInt(DownloadTaskSegInfoColumn.COLUMN_INDEX_SEG_SIZE));
                info.setState(cursor.getInt(DownloadTaskSegInfoColumn.COLUMN_INDEX_STATE));

                // The first segment seen for a key creates that key's list; later segments with
                // the same unique id are appended to it. Three rows for task A and one for task B
                // give two keys, with lists of sizes 3 and 1.
                String key = info.getUniqueId();
                List<DownloadTaskSegInfo> list = map.get(key);
                if (list == null) {
                    list = new ArrayList<>();
                    map.put(key, list);
                }
                list.add(info);
            }
            return map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Returns the segments of one task, or null when it has none, because the list is only created
     * once a row is read. An exception also gives null, so an empty result and a failure look the
     * same to the caller.
     */
    public List<DownloadTaskSegInfo> queryDownloadTaskSegInfoListByUniqueId(String uniqueId) {
        Cursor cursor = null;
        try {
            cursor = mSqLiteDatabase.rawQuery("select * from " + TABLE_NAME_DOWNLOAD_SEG + " where " + DownloadTaskSegInfoColumn.COLUMN_UNIQUE_ID + " = ?", new String[]{uniqueId});
            List<DownloadTaskSegInfo> list = null;

            while (cursor.moveToNext()) {
                if (list == null) {
                    list = new ArrayList<DownloadTaskSegInfo>();
                }

                DownloadTaskSegInfo info = new DownloadTaskSegInfo();

                info.setId(cursor.getInt(DownloadTaskSegInfoColumn.COLUMN_INDEX_ID));
                info.setUniqueId(cursor.getString(DownloadTaskSegInfoColumn.COLUMN_INDEX_UNIQUE_ID));
                info.setSegId(cursor.getInt(DownloadTaskSegInfoColumn.COLUMN_INDEX_SEG_ID));
                info.setOffset(cursor.getInt(DownloadTaskSegInfoColumn.COLUMN_INDEX_OFFSET));
                info.setSegSize(cursor.getInt(DownloadTaskSegInfoColumn.COLUMN_INDEX_SEG_SIZE));
                info.setDownloadSize(cursor.getInt(DownloadTaskSegInfoColumn.COLUMN_INDEX_DOWNLOAD_SIZE));
                info.setState(cursor.getInt(DownloadTaskSegInfoColumn.COLUMN_INDEX_STATE));

                list.add(info);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Maps every task field except _id. An insert with these values therefore gets a fresh
     * autoincrement id, and an update keeps the existing one. Extend map data is written in the
     * form produced by writeExtendMap.
     */
    public static ContentValues fillTaskValues(final DownloadTaskInfo task) {
        ContentValues values = new ContentValues();
        values.put(DownloadTaskInfoColumn.COLUMN_UNIQUE_ID, task.getUniqueId());
        values.put(DownloadTaskInfoColumn.COLUMN_DOWNLOAD_URL, task.getDownloadUrl());
        values.put(DownloadTaskInfoColumn.COLUMN_LOCAL_PATH, task.getLocalPath());
        values.put(DownloadTaskInfoColumn.COLUMN_TEMP_PATH, task.getTmpPath());
        values.put(DownloadTaskInfoColumn.COLUMN_ICON_URL, task.getIconUrl());
        values.put(DownloadTaskInfoColumn.COLUMN_SHOW_NAME, task.getShowName());
        values.put(DownloadTaskInfoColumn.COLUMN_FILE_SIZE, task.getFileSize());
        values.put(DownloadTaskInfoColumn.COLUMN_DOWNLOAD_SIZE, task.getDownloadSize());
        values.put(DownloadTaskInfoColumn.COLUMN_RES_TYPE, task.getResType());
        values.put(DownloadTaskInfoColumn.COLUMN_STATE, task.getState());
        values.put(DownloadTaskInfoColumn.COLUMN_TIME, task.getTime());
        values.put(DownloadTaskInfoColumn.COLUMN_ERR_CODE, task.getErrCode());
        values.put(DownloadTaskInfoColumn.COLUMN_BP_SUPPORT, task.isBpSupport());
        values.put(DownloadTaskInfoColumn.COLUMN_EXTEND_MAP, task.writeExtendMap());

        return values;
    }

    /**
     * Maps every segment field except _id, so inserts get a new row id and updates leave the id
     * unchanged.
     */
    public static ContentValues fillSegValues(final DownloadTaskSegInfo info) {
        ContentValues values = new ContentValues();
        values.put(DownloadTaskSegInfoColumn.COLUMN_UNIQUE_ID, info.getUniqueId());
        values.put(DownloadTaskSegInfoColumn.COLUMN_SEG_ID, info.getSegId());
        values.put(DownloadTaskSegInfoColumn.COLUMN_OFFSET, info.getOffset());
        values.put(DownloadTaskSegInfoColumn.COLUMN_SEG_SIZE, info.getSegSize());
        values.put(DownloadTaskSegInfoColumn.COLUMN_DOWNLOAD_SIZE, info.getDownloadSize());
        values.put(DownloadTaskSegInfoColumn.COLUMN_STATE, info.getState());

        return values;
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure. Otherwise the new row id is copied back into
     * info, so the caller's object then matches its row.
     */
    public int insertDownloadTaskInfo(DownloadTaskInfo info) {
        try {
            ContentValues values = fillTaskValues(info);
            long rowId = mSqLiteDatabase.insert(TABLE_NAME_DOWNLOAD_TASK, null, values);
            if (rowId == -1) {
                return -1;
            }
            info.setId(rowId);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }

    }

    /**
     * @return -1 if fail.
     */
    public int batchInsertDownloadTaskInfo(List<DownloadTaskInfo> list) {
        try {
            // All inserts share one transaction, so the batch either fully commits or fully rolls
            // back.
            mSqLiteDatabase.beginTransaction();
            for (DownloadTaskInfo info : list) {
                ContentValues values = fillTaskValues(info);
                long rowId = mSqLiteDatabase.insert(TABLE_NAME_DOWNLOAD_TASK, null, values);
                // Returning here skips setTransactionSuccessful, so endTransaction in finally
                // rolls back every insert made earlier in this batch.
                if (rowId == -1) {
                    return -1;
                }
                info.setId(rowId);
            }
            mSqLiteDatabase.setTransactionSuccessful();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            // Runs on every path and commits only if setTransactionSuccessful was reached.
            mSqLiteDatabase.endTransaction();
        }
    }

    /**
     * @return -1 if fail.
     */
    public int deleteDownloadTaskInfo(final String uniqueId) {
        int ret = 0;
        try {
            // Deletes every task row whose unique_id matches; if several rows share the id, all go
            // and the result is still 0.
            ret = mSqLiteDatabase.delete(TABLE_NAME_DOWNLOAD_TASK, DownloadTaskInfoColumn.COLUMN_UNIQUE_ID + "=?", new String[]{uniqueId});
        } catch (Exception e) {
            return -2;
        }
        // A delete that removes no rows, such as one for an unknown unique id, counts as failure
        // and returns -1.
        if (ret > 0) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * @return -1 if fail.
     */
    public int batchDeleteDownloadTaskInfo(List<DownloadTaskInfo> list) {
        // Deletes each listed task by unique id inside one transaction. If any task matches no
        // row, the whole batch returns -1 and every delete in it is rolled back. An empty list
        // commits nothing and returns 0.
        try {
            mSqLiteDatabase.beginTransaction();
            for (DownloadTaskInfo info : list) {
                long r = mSqLiteDatabase.delete(TABLE_NAME_DOWNLOAD_TASK, DownloadTaskInfoColumn.COLUMN_UNIQUE_ID + "=?", new String[]{info.getUniqueId()});
                if (r <= 0) {
                    return -1;
                }
            }
            mSqLiteDatabase.setTransactionSuccessful();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            mSqLiteDatabase.endTransaction();
        }
    }

    /**
     * @return -1 if fail.
     */
    public int updateDownloadTaskInfo(final String uniqueId, ContentValues values) {
        int ret = 0;
        try {
            ret = mSqLiteDatabase.update(TABLE_NAME_DOWNLOAD_TASK, values, DownloadTaskInfoColumn.COLUMN_UNIQUE_ID + "=?", new String[]{uniqueId});
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }

        if (ret > 0) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * @return -1 if fail.
     */
    public int updateDownloadTaskInfo(DownloadTaskInfo info) {
        int ret = 0;
        try {
            ContentValues values = fillTaskValues(info);
            ret = mSqLiteDatabase.update(TABLE_NAME_DOWNLOAD_TASK, values, DownloadTaskInfoColumn.COLUMN_UNIQUE_ID + "=?", new String[]{info.getUniqueId()});
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }

        if (ret > 0) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * @return -1 if fail.
     */
    public int updateDownloadTaskInfoSizeAndBP(final String uniqueId, int fileSize, boolean bpSupport) {
        ContentValues values = new ContentValues();
        values.put(DownloadTaskInfoColumn.COLUMN_FILE_SIZE, fileSize);
        values.put(DownloadTaskInfoColumn.COLUMN_BP_SUPPORT, bpSupport);
        return updateDownloadTaskInfo(uniqueId, values);
    }

    /**
     * @return -1 if fail.
     */
    public int updateDownloadTaskInfoDownloadSize(final String uniqueId, int downloadSize) {
        ContentValues values = new ContentValues();
        values.put(DownloadTaskInfoColumn.COLUMN_DOWNLOAD_SIZE, downloadSize);
        return updateDownloadTaskInfo(uniqueId, values);
    }

    /**
     * @return -1 if fail.
     */
    public int updateDownloadTaskInfoState(final String uniqueId, int state, int errCode, String extendMap) {
        ContentValues values = new ContentValues();
        values.put(DownloadTaskInfoColumn.COLUMN_STATE, state);
        values.put(DownloadTaskInfoColumn.COLUMN_ERR_CODE, errCode);
        values.put(DownloadTaskInfoColumn.COLUMN_EXTEND_MAP, extendMap);
        return updateDownloadTaskInfo(uniqueId, values);
    }

    /**
     * @return 0 if success.
     */
    public int insertDownloadTaskSegInfo(DownloadTaskSegInfo info) {
        try {
            ContentValues values = fillSegValues(info);
            long rowId = mSqLiteDatabase.insert(TABLE_NAME_DOWNLOAD_SEG, null, values);
            if (rowId == -1) {
                return -1;
            }
            info.setId(rowId);
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
    }

    /**
     * @return -1 if fail.
     */
    public int batchInsertDownloadTaskSegInfo(List<DownloadTaskSegInfo> list) {
        try {
            mSqLiteDatabase.beginTransaction();
            for (DownloadTaskSegInfo info : list) {
                ContentValues values = fillSegValues(info);
                long rowId = mSqLiteDatabase.insert(TABLE_NAME_DOWNLOAD_SEG, null, values);
                if (rowId == -1) {
                    return -1;
                }
                info.setId(rowId);
            }
            mSqLiteDatabase.setTransactionSuccessful();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            mSqLiteDatabase.endTransaction();
        }
    }

    /**
     * @return -1 if fail.
     */
    public int updateDownloadTaskSegInfo(final String uniqueId, int segId, ContentValues values) {
        int ret = 0;
        try {
            // The column names used in this clause come from DownloadTaskSegInfoColumn, so they
            // match the names in the segment CREATE TABLE.
            ret = mSqLiteDatabase.update(TABLE_NAME_DOWNLOAD_SEG, values, DownloadTaskSegInfoColumn.COLUMN_UNIQUE_ID + "=?" + " and " + DownloadTaskSegInfoColumn.COLUMN_SEG_ID + "=" + segId, new String[]{uniqueId});
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }

        if (ret > 0) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * @return -1 if fail.
     */
    public int batchUpdateDownloadTaskSegInfo(List<DownloadTaskSegInfo> list) {
        try {
            mSqLiteDatabase.beginTransaction();
            for (DownloadTaskSegInfo info : list) {
                ContentValues values = fillSegValues(info);
                long r = mSqLiteDatabase.update(TABLE_NAME_DOWNLOAD_SEG, values, DownloadTaskSegInfoColumn.COLUMN_UNIQUE_ID + "=?" + " and " + DownloadTaskSegInfoColumn.COLUMN_SEG_ID + "=" + info.getSegId(), new String[]{info.getUniqueId()});
                if (r == -1) {
                    return -1;
                }
            }
            mSqLiteDatabase.setTransactionSuccessful();
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            // endTransaction is called only while a transaction is still open on the handle.
            if (mSqLiteDatabase != null && mSqLiteDatabase.inTransaction()) {
                mSqLiteDatabase.endTransaction();
            }
        }
    }

    /**
     * @return -1 if fail.
     */
    public int updateDownloadTaskSegInfoSize(final String uniqueId, int segId, int downloadSize) {
        ContentValues values = new ContentValues();
        values.put(DownloadTaskSegInfoColumn.COLUMN_DOWNLOAD_SIZE, downloadSize);
        return updateDownloadTaskSegInfo(uniqueId, segId, values);
    }

    /**
     * @return -1 if fail.
     */
    public int updateDownloadTaskSegInfoState(final String uniqueId, int segId, int state) {
        ContentValues values = new ContentValues();
        values.put(DownloadTaskSegInfoColumn.COLUMN_STATE, state);
        return updateDownloadTaskSegInfo(uniqueId, segId, values);
    }

    /**
     * @return -1 if fail.
     */
    public int deleteDownloadTaskSegInfo(final String uniqueId) {
        int ret = 0;
        try {
            ret = mSqLiteDatabase.delete(TABLE_NAME_DOWNLOAD_SEG, DownloadTaskSegInfoColumn.COLUMN_UNIQUE_ID + "=?", new String[]{uniqueId});
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }
        if (ret > 0) {
            return 0;
        } else {
            return -1;
        }
    }

}
