/*
 * Counts string keys in memory and, on a background thread that wakes every 30 seconds, appends
 * the counts to a private file and sends them when the network is up and the send interval has
 * passed. The file starts with a 4-byte total length, header included, followed by blocks that
 * each hold a 4-byte length and then writeUTF key and int value pairs. A send renames the file to
 * a sending file, merges all its blocks per key, and issues one request per key from its own
 * thread, while mSending keeps a second send from starting. Download-related keys are not summed,
 * so their count stays at the first value.
 */
package com.inter.firesdklib.log;

import android.content.Context;

import com.inter.firesdklib.request.ClientLogRequest;
import com.inter.firesdklib.request.Request;
import com.inter.firesdklib.utils.NetworkUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 统计内容处理类
 */
public class LogOperationHandler extends Thread {

    /**
     * 保存发送间隔设置的 SharedPreferences 名称
     */
    private static String SYS_PACKAGE_STAT = "nineapps";
    /**
     * Preference key for the send interval in milliseconds, read once in the constructor with a
     * default of 1000.
     */
    public static final String SETTING_STATE_TIME = "setting_state_time";
    /**
     * Flush and send checks run at most once per sleep, so an interval shorter than 30 seconds has
     * no further effect.
     */
    private static final int SLEEP_TIMEOUT = 30 * 1000;

    private static final String ACT_DOWNLOADSTART = "downloadstart";
    private static final String ACT_DOWNLOADSUCCESS = "downloadsuccess";
    private static final String ACT_SLIENTDOWMLOAD_START = "slientdownloadstart";
    private static final String ACT_SLIENTDOWMLOAD_SUCCESS = "slientdownloadsuccess";

    /**
     * A block length above this ends parsing of the sending file.
     */
    private static final int ONE_MEGABYTE = 1024 * 1024;
    /**
     * Byte size of the file header and of each block's length prefix.
     */
    private static final int INTEGER_SIZE = 4;
    /**
     * Static, so the body of run executes only on the first thread to reach it, for all instances.
     */
    private static boolean mRunning = false;

    private File mStatFile;
    private File mStatFileSending;

    /**
     * Reused for every flush; reset before each block is built.
     */
    private ByteArrayOutputStream mTmpByteArrayOutputStream = new ByteArrayOutputStream();
    private DataOutputStream mTmpDataOutputStream = new DataOutputStream(mTmpByteArrayOutputStream);
    /**
     * Counts not yet written to the file; flushStat removes each key it writes.
     */
    private ConcurrentHashMap<String, Integer> mStatMap = new ConcurrentHashMap<String, Integer>();

    /**
     * Kept open between flushes; prepareFileForSending closes it so the next flush creates a new
     * .stat5 after the rename.
     */
    private RandomAccessFile mStatRaf;

    private Context mContext;
    /**
     * Zero until a request succeeds or an empty sending file is cleared; written by the sender
     * thread.
     */
    private long mLastSentTime;
    private int mSendStatInterval;

    /**
     * True from the start of a send until its thread finishes, even on errors.
     */
    private boolean mSending;
    private static LogOperationHandler sInstance;

    public LogOperationHandler(Context context) {
        super();
        setName("LogOperationHandler");
        mContext = context;
        mStatFile = new File(context.getFilesDir(), ".stat5");
        mStatFileSending = new File(context.getFilesDir(), ".stat5.sdi");
        // Falls back to 1000 ms when no interval has been saved.
        mSendStatInterval = mContext.getSharedPreferences(SYS_PACKAGE_STAT, Context.MODE_PRIVATE).getInt(SETTING_STATE_TIME, 1000);
    }

    public static synchronized LogOperationHandler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new LogOperationHandler(context);
            // Started when created; later calls return the same instance and ignore their context.
            sInstance.start();
        }

        return sInstance;
    }

    public void addStat(String key) {
        Integer old;
        // Retried when another thread counted the key, or a flush removed it, in between.
        while ((old = mStatMap.putIfAbsent(key, 1)) != null) {
            if (!valifyUniqueKey(key) || mStatMap.replace(key, old, old + 1))
                break;
        }
    }

    @Override
    public void run() {
        if (mRunning) {
            return;
        }

        mRunning = true;

        while (true) {
            try {
                // An interrupt only ends the wait early.
                sleep(SLEEP_TIMEOUT);
            } catch (InterruptedException ie) {
            }

            // Counts are written to the file even when offline, so they are kept until a send is
            // possible.
            if (mStatMap.size() > 0) {
                flushStat();
            }

            if (!mSending) {
                if (!NetworkUtils.networkIsAvailable(mContext)) {
                    continue;
                }

                // With an interval of 1000 and a last send at time T, sends are skipped until the
                // clock passes T + 1000.
                if (mLastSentTime != 0
                        && mLastSentTime + mSendStatInterval >= System.currentTimeMillis()) {
                    continue;
                }
                if (mStatFile.length() > 0) {
                    // A sending file left by an earlier failed send is sent again as is; new
                    // counts stay in .stat5 for a later pass.
                    if (!mStatFileSending.exists()) {
                        prepareFileForSending();
                    }

                    sendStat();
                }
            }

        }
    }

    private void prepareFileForSending() {
        File sourceFile = new File(mStatFile.getAbsolutePath());
        File targetFile = new File(mStatFileSending.getAbsolutePath());
        if (sourceFile.exists()) {
            // The whole file moves, header included, and the next flush starts a new file at
            // length 4.
            sourceFile.renameTo(targetFile);
        }
        if (mStatRaf != null) {
            try {
                // The open file now points at the renamed file, so it must be closed for the next
                // flush to reopen the .stat5 path.
                mStatRaf.close();
                mStatRaf = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendStat() {
        // Set before the thread starts, so the next loop pass does not start a second send.
        mSending = true;

        new Thread(new Runnable() {

            @Override
            public void run() {
                DataInputStream dis = null;
                try {
                    dis = new DataInputStream(new FileInputStream(mStatFileSending));
                    // The header counts itself, so a header of 30 leaves 26 bytes of blocks to
                    // read.
                    int restSize = dis.readInt();
                    restSize -= INTEGER_SIZE;
                    // A header of 4 or less means the file has no blocks.
                    if (restSize <= 0) {
                        mStatFileSending.delete();
                        mLastSentTime = System.currentTimeMillis();
                        return;
                    }
                    HashMap<String, Integer> statMap = new HashMap<String, Integer>();
                    while (restSize > 0) {
                        // Null at a length of -1 or above 1 MiB ends parsing and keeps what was
                        // already merged.
                        byte[] nextBlock = readNextBlock(dis);
                        if (nextBlock == null) {
                            break;
                        }

                        // A block of 18 bytes uses 22 bytes of the file, with its length prefix.
                        restSize -= INTEGER_SIZE + nextBlock.length;

                        ByteArrayInputStream bais = new ByteArrayInputStream(nextBlock, 0, nextBlock.length);
                        DataInputStream dais = new DataInputStream(bais);
                        String key = null;
                        // Null marks the end of this block's pairs.
                        while ((key = readUTF(dais)) != null) {
                            int value = dais.readInt();
                            Integer valueTmp = statMap.get(key);
                            if (valueTmp == null) {
                                statMap.put(key, value);
                            } else {
                                // A download-related key keeps the value from the first block it
                                // appears in.
                                if (valifyUniqueKey(key))
                                    statMap.put(key, (valueTmp + value));
                            }
                        }
                    }
                    if (statMap.size() > 0) {
                        Iterator<Map.Entry<String, Integer>> entryIt = statMap.entrySet().iterator();
                        while (entryIt.hasNext()) {
                            final Map.Entry<String, Integer> tempEntry = entryIt.next();
                            // One request per merged key; on failure the loop calls addStat once
                            // per count, so a download-related key comes back with a count of 1.
                            ClientLogRequest.createRequest(mContext, tempEntry.getKey(), tempEntry.getValue(), new Request.ResponseCallbackListener<String>() {

                                @Override
                                public void onResponseSuccess(String response, Object param) {
                                    mLastSentTime = System.currentTimeMillis();
                                }

                                @Override
                                public void onResponseFailure(Exception e, Object param) {
                                    // A failed entry is re-added with its aggregated value.
                                    for (int i = 0; i < tempEntry.getValue(); i++)
                                        addStat(tempEntry.getKey());
                                }
                            }).sendRequest();
                        }

                        // Deleted once all requests are issued; failed entries return through
                        // addStat, not through this file.
                        mStatFileSending.delete();
                    } else {
                        mStatFileSending.delete();
                        mLastSentTime = System.currentTimeMillis();
                    }
                } catch (Exception e) {
                    // When reading throws before a delete, the sending file stays and the next
                    // pass sends it again.
                    e.printStackTrace();
                } finally {
                    if (dis != null) {
                        try {
                            dis.close();
                        } catch (IOException e) {
                        }
                    }
                    // Clears the send gate in every case, so a failed send does not block later
                    // ones.
                    mSending = false;
                }
            }
        }, "SendStat").start();
    }

    /**
     * Appends one block at the offset stored in the header: in a new file the block of 10 bytes
     * goes in at 4 (length at 4 to 7, data at 8 to 17) and the header becomes 4 + 4 + 10 = 18, the
     * offset where the next flush will write.
     */
    private void flushStat() {
        try {
            if (mStatRaf == null) {
                mStatRaf = new RandomAccessFile(mStatFile, "rw");
            }

            int curLength = INTEGER_SIZE;

            if (mStatRaf.length() > INTEGER_SIZE) {
                mStatRaf.seek(0);
                curLength = mStatRaf.readInt();
            }

            if (curLength > INTEGER_SIZE) {
                mStatRaf.seek(curLength);
            } else {
                // A new or empty file starts writing just after the header slot.
                mStatRaf.seek(INTEGER_SIZE);
            }

            mTmpByteArrayOutputStream.reset();

            Iterator<String> it = mStatMap.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                // Each key is removed as it is written, so an addStat arriving after that starts a
                // new count for the next flush.
                int val = mStatMap.remove(key);
                mTmpDataOutputStream.writeUTF(key);
                mTmpDataOutputStream.writeInt(val);
            }

            mTmpDataOutputStream.flush();
            byte[] output = mTmpByteArrayOutputStream.toByteArray();
            // The length prefix that readNextBlock reads back.
            mStatRaf.writeInt(output.length);
            mStatRaf.write(mTmpByteArrayOutputStream.toByteArray());
            mStatRaf.seek(0);
            // The header is written after the block, so it only grows once the block data is in
            // place.
            mStatRaf.writeInt(curLength + INTEGER_SIZE + output.length);
            // Forces the bytes to storage, so counts survive the process being killed.
            mStatRaf.getFD().sync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private String readUTF(DataInputStream is) throws Exception {
        try {
            return is.readUTF();
        } catch (EOFException eofe) {
            return null;
        }
    }

    private void readBlockFully(InputStream is, byte[] block) throws Exception {
        int blockSize = block.length;

        int offset = 0;

        do {
            // Loops because read can return fewer bytes than asked; at end of stream the rest of
            // the block stays zero.
            int read = is.read(block, offset, blockSize - offset);

            if (read == -1) {
                return;
            }

            offset += read;

        } while (!(offset == blockSize));
    }

    private byte[] readNextBlock(DataInputStream dis) throws Exception {
        int nextSize = dis.readInt();
        if (nextSize == -1 || nextSize > ONE_MEGABYTE) {
            return null;
        }
        byte[] nextBlock = new byte[nextSize];
        readBlockFully(dis, nextBlock);
        return nextBlock;
    }

    /**
     * 判断统计key 重复出现时是否累加计数
     *
     * @return 下载相关的 key 返回 false，其余返回 true
     */
    private boolean valifyUniqueKey(String key) {
        // 下载相关的 key 不累加
        if (key.contains(ACT_DOWNLOADSTART) || key.contains(ACT_DOWNLOADSUCCESS) || key.contains(ACT_SLIENTDOWMLOAD_START)
                || key.contains(ACT_SLIENTDOWMLOAD_SUCCESS)) {
            return false;
        }

        return true;

    }

}
