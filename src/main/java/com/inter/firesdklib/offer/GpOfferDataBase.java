/*
 * Keeps offer records in one SQLite table keyed by package name. Each record has an expiry endTime
 * in epoch milliseconds, compared with System.currentTimeMillis(). getInstance builds the single
 * instance from SdkConfig.mAppCtx, so that context must be set first. fillTaskValues turns a
 * GpOfferRes into a row for insert and update, and cursorToMap turns query rows back into objects
 * keyed by package name. Write methods return 0 on success, -1 when no row was written or removed,
 * and -2 when an exception was caught.
 */
package com.inter.firesdklib.offer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.download.core.BaseDatabase;

import java.util.HashMap;
import java.util.List;

public class GpOfferDataBase extends BaseDatabase {

	public static final String DATABASE_NAME = "gpoffer";

	public static final int VERSION = 1;


    public static String TABLE_NAME_GP_OFFER = "gp_offer";

	private static GpOfferDataBase mInstance;

	/**
	 * Double-checked locking, so concurrent first calls build only one instance.
	 */
	public static GpOfferDataBase getInstance() {
		if (mInstance == null) {
			synchronized (GpOfferDataBase.class) {
				if (mInstance == null) {
					mInstance = new GpOfferDataBase(SdkConfig.mAppCtx);
				}
			}
		}
		return mInstance;
	}

	private GpOfferDataBase(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
		// Every query and write method below uses the handle stored here.
		mSqLiteDatabase = getDataBase();
	}



	@Override
	public void onCreate(SQLiteDatabase db) {
		// packageName is the primary key, so each package has at most one row and a second insert
		// for the same package fails.
		db.execSQL("CREATE TABLE " + TABLE_NAME_GP_OFFER
				+ "(packageName TEXT PRIMARY KEY," +
				 "info TEXT," +
                "url TEXT," +
				"endTime BIGINT," +
				"src TEXT," +
				"stat INTEGER," +
				"day INTEGER," +
				"referrer TEXT" +
                ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Calls upgradeTo once per version step. For example, going from 1 to 3 calls
		// upgradeTo(db, 2) and then upgradeTo(db, 3).
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			upgradeTo(db, i);
		}
	}

	private void upgradeTo(SQLiteDatabase db, int version) {
	}

	/**
	 * The column names are used to build rows and SQL. The indexes are used by cursorToMap to read
	 * "select *" results.
	 */
	public static class GpOfferColumn {

		public static final int COLUMN_INDEX_PACKAGENAME = 0;
		public static final int COLUMN_INDEX_INFO = 1;
		public static final int COLUMN_INDEX_URL = 2;
		public static final int COLUMN_INDEX_ENDTIME = 3;
		public static final int COLUMN_INDEX_SRC = 4;
		public static final int COLUMN_INDEX_STAT = 5;
		public static final int COLUMN_INDEX_DAY = 6;
		public static final int COLUMN_INDEX_REFERRER = 7;

		public static final String COLUMN_PACKAGENAME = "packageName";
		public static final String COLUMN_INFO = "info";
		public static final String COLUMN_URL = "url";
		public static final String COLUMN_ENDTIME = "endTime";
		public static final String COLUMN_SRC = "src";
		public static final String COLUMN_STAT = "stat";
		public static final String COLUMN_DAY = "day";
		public static final String COLUMN_REFERRER = "referrer";

	}
	/**
	 * Fills all eight columns, including the key, so an update rewrites packageName with the same
	 * value it is matched on.
	 */
	public static ContentValues fillTaskValues(GpOfferRes gpOfferRes) {
		ContentValues values = new ContentValues();
		values.put(GpOfferColumn.COLUMN_URL, gpOfferRes.getUrl());
		values.put(GpOfferColumn.COLUMN_INFO, gpOfferRes.getInfo());
		values.put(GpOfferColumn.COLUMN_PACKAGENAME, gpOfferRes.getPackageName());
		values.put(GpOfferColumn.COLUMN_ENDTIME, gpOfferRes.getEndTime());
		values.put(GpOfferColumn.COLUMN_SRC, gpOfferRes.getSrc());
		values.put(GpOfferColumn.COLUMN_STAT, gpOfferRes.getStat());
		values.put(GpOfferColumn.COLUMN_DAY, gpOfferRes.getDay());
		values.put(GpOfferColumn.COLUMN_REFERRER, gpOfferRes.getReferrer());
		return values;
	}

	/**
	 * 获取所有未过期的gpoffer
	 *
	 * @return
	 */
    public HashMap<String, GpOfferRes> queryAllGpOffer() {
        Cursor cursor = null;
        try{
            // 只取结束时间不早于当前时间的记录
            String sql = "select * from " + TABLE_NAME_GP_OFFER+" where endTime>= ?";
            // Rows whose endTime equals now are still returned. deleteGpOfferRes removes only rows
            // with an earlier endTime, so the two methods never disagree about a row.
            String args = String.valueOf(System.currentTimeMillis());
            cursor = mSqLiteDatabase.rawQuery(sql, new String[] { args });
            // Returns an empty map when no offer is current, and null only when the query throws.
            return cursorToMap(cursor);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }



	public  HashMap<String,GpOfferRes> cursorToMap(Cursor cursor) {
        HashMap<String,GpOfferRes> gpOfferResHashMap = new HashMap<>();
        // Leaves the cursor open, so callers must close it. A repeated package name would replace
        // the earlier entry, but the primary key already prevents repeats.
        while(cursor.moveToNext()){
            GpOfferRes gpOfferResItem = new GpOfferRes();
            // Rows are read by fixed index, so the COLUMN_INDEX values must match the column order
            // in onCreate for "select *".
            gpOfferResItem.setInfo(cursor.getString(GpOfferColumn.COLUMN_INDEX_INFO));
            gpOfferResItem.setUrl(cursor.getString(GpOfferColumn.COLUMN_INDEX_URL));
            gpOfferResItem.setEndTime(cursor.getLong(GpOfferColumn.COLUMN_INDEX_ENDTIME));
            gpOfferResItem.setPackageName(cursor.getString(GpOfferColumn.COLUMN_INDEX_PACKAGENAME));
            gpOfferResItem.setSrc(cursor.getString(GpOfferColumn.COLUMN_INDEX_SRC));
            gpOfferResItem.setStat(cursor.getInt(GpOfferColumn.COLUMN_INDEX_STAT));
            gpOfferResItem.setDay(cursor.getInt(GpOfferColumn.COLUMN_INDEX_DAY));
            gpOfferResItem.setReferrer(cursor.getString(GpOfferColumn.COLUMN_INDEX_REFERRER));
            gpOfferResHashMap.put(gpOfferResItem.getPackageName(),gpOfferResItem);
        }
        return  gpOfferResHashMap;

    }
    /**
     * 添加记录
     *
     * @param gpOfferRes
     * @return 返回0: 成功,-1: 失败, -2: 异常
     */
    public int insertGpOfferRes(GpOfferRes gpOfferRes) {
        try{
            ContentValues values = fillTaskValues(gpOfferRes);
            // SQLiteDatabase.insert returns -1 instead of throwing on a constraint conflict. So a
            // package name that is already stored yields -1 here; use updateGpOfferRes to change
            // an existing row.
            long ret = mSqLiteDatabase.insert(TABLE_NAME_GP_OFFER, null,
                    values);
            // insert success
            if (ret != -1L) {
                return 0;
            }
            // -1 : failure
            return -1;
        }catch (Exception e){
            e.printStackTrace();
            return -2;
        }

    }
    /**
     * 批量添加记录
     *
     * @param
     * @return 返回0: 成功,-1: 失败, -2: 异常
     */
    public int batchInsertGpOfferRes(List<GpOfferRes> gpOfferRess) {
        try{
        	mSqLiteDatabase.beginTransaction();
            // A null list throws inside the open transaction and returns -2. An empty list commits
            // nothing and returns 0.
            for (GpOfferRes gpOfferRes : gpOfferRess) {
                ContentValues values = fillTaskValues(gpOfferRes);
                long ret = mSqLiteDatabase.insert(TABLE_NAME_GP_OFFER, null,
                        values);
                // insert failure
                if (ret == -1L) {
                    // Returning before setTransactionSuccessful makes the endTransaction in
                    // finally roll back every row already inserted in this batch, so the batch is
                    // all or nothing.
                    return -1;
                }
            }
            mSqLiteDatabase.setTransactionSuccessful();
            return 0;
        }catch (Exception e){
            e.printStackTrace();
            return -2;
        } finally{
            mSqLiteDatabase.endTransaction();
        }
    }
    /**
     * 更新gpOfferRes
     * @param gpOfferRes
     * @return 0 success -1 failure -2 exception
     */
    public int updateGpOfferRes(GpOfferRes gpOfferRes) {
        try{
            ContentValues values = fillTaskValues(gpOfferRes);
            // start update
            String where = GpOfferColumn.COLUMN_PACKAGENAME + "=?";

            // String.valueOf turns a null package name into the text "null".
            int ret = mSqLiteDatabase.update(TABLE_NAME_GP_OFFER, values, where,
                    new String[] { String.valueOf(gpOfferRes.getPackageName()) });

            // Zero matched rows means no stored offer has this package name, which is reported as
            // -1.
            if (ret > 0) {
                return 0;
            }
            // -1：failure
            return -1;
        }catch (Exception e){
            e.printStackTrace();
        }
        return -2;
    }


    /**
     * 删除所有过期的gooffer
     *
     * @return 返回0: 成功,-1: 失败, -2: 异常
     */
    public int deleteGpOfferRes() {
        String where = GpOfferColumn.COLUMN_ENDTIME + "< ?";
        String[] args = { String.valueOf(System.currentTimeMillis()) };
        try{
        	// With now at 1000, a row with endTime 999 is removed and a row with endTime 1000 is
        	// kept.
        	int ret = mSqLiteDatabase.delete(TABLE_NAME_GP_OFFER, where, args);
            // Here -1 only means that no row had expired.
            if (ret > 0) {
                return 0;
            }
            // -1 : failure
            return -1;
        }catch (Exception e){
            e.printStackTrace();
        }
        return -2;
    }


    /**
     *
     * 通过packageName删除
     *
     */
    public int deleteGpOfferResByPn(String pn) {
        String where = GpOfferColumn.COLUMN_PACKAGENAME + "= ?";

        try {
            int ret = mSqLiteDatabase.delete(TABLE_NAME_GP_OFFER, where, new String[] { String.valueOf(pn) });

            // Here -1 means no row had this package name.
            if (ret > 0) {
                return 0;
            }
            // -1 : failure
            return -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -2;
    }
    /**
     * 通过packageName获取Offer对象
     * @param packageName
     * @return
     */
    public GpOfferRes queryGpOfferByPn(final String packageName) {
        Cursor cursor = null;
        try {
            String sql = "select * from " + TABLE_NAME_GP_OFFER+" where packageName =?";
            cursor =  mSqLiteDatabase.rawQuery(sql, new String[] { String.valueOf(packageName) });
            // The key match yields at most one row, so the map has zero or one entry. The method
            // returns null when nothing matches or the query throws.
            HashMap<String, GpOfferRes> offerResHashMap  = cursorToMap(cursor);
            return offerResHashMap.get(packageName);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
