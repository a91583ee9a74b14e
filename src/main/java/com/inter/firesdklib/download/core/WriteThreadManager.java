/*
 * Sends all segment writes through a single background thread. Callers queue WriteBlock objects
 * with addWriteBlock. The thread writes each block at its offset in the owning segment's temp
 * file, credits the bytes to that segment, and returns the buffer and holder to their pools.
 * Because one thread does every write, blocks reach disk in queue order. The first getInstance
 * call creates the singleton, and its constructor starts the thread.
 */
package com.inter.firesdklib.download.core;

import com.inter.firesdklib.download.DownloadSettings;
import com.inter.firesdklib.utils.ByteArrayPool;
import com.inter.firesdklib.utils.LogUtils;
import com.inter.firesdklib.utils.Pools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class WriteThreadManager{

    /**
     * The queue is unbounded, so put in addWriteBlock never waits for space.
     */
    private LinkedBlockingQueue<WriteBlock> mWriteBlockQueue = new LinkedBlockingQueue<WriteBlock>();

    ConcurrentHashMap<String, RandomAccessFile> mRandomAccessFileMap = new ConcurrentHashMap<>();

    /**
     * After each successful write, the write thread returns the block's buffer here.
     */
    ByteArrayPool mByteArrayPool = new ByteArrayPool(512 * 1024);

    /**
     * Holds spare WriteBlock holders, up to 10. The write thread releases each holder here after a
     * successful write.
     */
    Pools.SynchronizedPool<WriteBlock> mWriteBlockPool = new Pools.SynchronizedPool<>(10);

    private static volatile WriteThreadManager mInstance;

    private WriteBlockThread mWriteBlockThread;

    /**
     * Double-checked locking: the volatile field keeps other threads from seeing a half-built
     * instance, and the lock makes sure only one write thread is ever started.
     */
    public static WriteThreadManager getInstance(){
        if (mInstance == null) {
            synchronized (WriteThreadManager.class) {
                if (mInstance == null) {
                    mInstance = new WriteThreadManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * The thread loops forever and nothing here stops it, so it lives as long as the singleton.
     */
    private WriteThreadManager(){
        mWriteBlockThread = new WriteBlockThread(mWriteBlockQueue, mRandomAccessFileMap);
        mWriteBlockThread.start();
    }

    public ByteArrayPool getByteArrayPool() {
        return mByteArrayPool;
    }

    public Pools.SynchronizedPool<WriteBlock> getWriteBlockPool() {
        return mWriteBlockPool;
    }

    public void addWriteBlock(WriteBlock writeBlock) throws InterruptedException {
        mWriteBlockQueue.put(writeBlock);
    }


    /**
     * Closes and removes the entry for path, and does nothing if none is stored. A close failure
     * is logged, and the entry is still removed.
     */
    public void closeRandomAccessFileByPath(String path) {
        RandomAccessFile randomAccessFile = mRandomAccessFileMap.get(path);
        if (randomAccessFile != null) {
            try {
                randomAccessFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mRandomAccessFileMap.remove(path);
        }

    }


    static class WriteBlockThread extends Thread {

        LinkedBlockingQueue<WriteBlock> blockingQueue;

        ConcurrentHashMap<String, RandomAccessFile> randomAccessFileMap;


        public WriteBlockThread(LinkedBlockingQueue<WriteBlock> blockingQueue, ConcurrentHashMap<String, RandomAccessFile> randomAccessFileMap) {
            setName("WriteBlockThread");
            this.blockingQueue = blockingQueue;
            this.randomAccessFileMap = randomAccessFileMap;
        }

        @Override
        public void run() {
            String path;
            RandomAccessFile randomAccessFile;
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            while (true) {
                WriteBlock writeBlock = null;//linkedBlockingQueue take 方法，当队列中有数据，是立马返回，没有数据就阻塞当前的线程等待有数据的时候
                try {
                    writeBlock = blockingQueue.take();
                    byte[] data = writeBlock.data;
                    DownloadTaskSegRunnable downloadTaskSegRunnable = writeBlock.downloadTaskSegRunnable;
                    // Blocks of a cancelled segment are skipped without being written or counted,
                    // so cancelling takes effect without waiting on disk I/O.
                    if (downloadTaskSegRunnable.isSegCancelled()) {
                        LogUtils.i(DownloadSettings.DOWNLOAD_TAG,"WriteThreadManager downloadTaskSegRunnable.isCancelled()");
                        //要保证 任务的取消也是非常迅速的 所以 必须要把WriteBlockThread线程  和DownloadTaskSegRunnable 独立出来
                        continue;//不要这部分数据 取消
                    }

                    path = downloadTaskSegRunnable.getTmpPath();


                    // Opened per block in rwd mode, so the content reaches storage synchronously
                    // before write returns. It is closed right after.
                    randomAccessFile = new RandomAccessFile(path, "rwd");
                    try {
                        // startPos is an absolute offset in the whole temp file, not an offset
                        // within the segment.
                        randomAccessFile.seek(writeBlock.startPos);
                        randomAccessFile.write(data, 0, writeBlock.dataSize);
                    } finally {
                        randomAccessFile.close();
                    }
                    // The written size is credited only after the write succeeds; on an
                    // IOException the segment is stopped in error, so none of its later blocks is
                    // written past the lost one and it resumes from what was written.
                    downloadTaskSegRunnable.addHaveWriteSize(writeBlock.dataSize);
                    WriteThreadManager.getInstance().getByteArrayPool().returnBuf(data);
                    writeBlock.data = null;
                    writeBlock.downloadTaskSegRunnable = null;
                    WriteThreadManager.getInstance().getWriteBlockPool().release(writeBlock);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    // A missing temp file stops the segment with code 6 and an IO failure with
                    // code 8, the same codes startSegRunnable uses for those failures.
                    writeBlock.downloadTaskSegRunnable.stop();
                    writeBlock.downloadTaskSegRunnable.setState(6, 6);
                } catch (IOException e) {
                    e.printStackTrace();
                    writeBlock.downloadTaskSegRunnable.stop();
                    writeBlock.downloadTaskSegRunnable.setState(6, 8);
                    continue;
                }


            }
        }
    }

    /**
     * 数据块：包括 数据 和 写数据的相关信息
     */
    public static class WriteBlock {
        byte[] data;
        int startPos;
        int dataSize;
        //数据所属的分段下载任务
        DownloadTaskSegRunnable downloadTaskSegRunnable;
    }
}
