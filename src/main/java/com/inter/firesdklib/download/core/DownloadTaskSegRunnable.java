/*
 * Downloads one byte range of a file over HTTP on a pool thread and hands the bytes to the shared
 * WriteThreadManager as pooled WriteBlocks. The constructor works out the range still to fetch
 * from the segment info. executeOnExecutor submits a FutureTask whose call runs startDownload,
 * which retries the connection, each time resuming from the first byte not yet queued.
 * addHaveWriteSize counts written bytes and sets state 4 once they match the range. Every state
 * change goes through setState, which copies it into the segment info and notifies the listener;
 * stop sets the cancel flag and interrupts the task.
 */
package com.inter.firesdklib.download.core;

import android.os.Process;

import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.download.DownloadSettings;
import com.inter.firesdklib.download.DownloadUtils;
import com.inter.firesdklib.utils.ByteArrayPool;
import com.inter.firesdklib.utils.LogUtils;
import com.inter.firesdklib.utils.NetworkUtils;
import com.inter.firesdklib.utils.ThreadPoolUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.conn.ConnectTimeoutException;

public class DownloadTaskSegRunnable {
    private static final int READ_BUFF_SIZE = 32 * 1024;
    private static final int WRITE_BUFF_SIZE = 32 * 1024;
    private DownloadTaskInfo mDownloadTaskInfo;
    private DownloadTaskSegInfo mDownloadTaskSegInfo;
    /**
     * Seeded from the segment info at the end of the constructor; volatile so that getState sees
     * changes made on the download thread.
     */
    private volatile int mState = 0;

    /**
     * Set before the future is cancelled, so the read loop, the retry loop and done() all see the
     * cancellation.
     */
    private final AtomicBoolean mCancelled = new AtomicBoolean();
    /**
     * Stays false if the future is cancelled before call runs, which lets done() tell that case
     * apart.
     */
    private final AtomicBoolean mTaskInvoked = new AtomicBoolean();
    private final AtomicBoolean mTaskFinish=new AtomicBoolean();
    private FutureTask<Void> mFuture = null;
    /**
     * Bytes left in this segment when the runnable was built; stays 0 when the segment was already
     * complete.
     */
    private int needDownloadSize;
    private int startOffset;
    private int endOffset;
    /**
     * Counts attempts in startDownload; it is never reset, so the retry limit covers the
     * runnable's whole life.
     */
    int connectTimes = 0;


    int mErrCode = 0;
    private WriteThreadManager mWriteThreadManager = WriteThreadManager.getInstance();

    private OnSegRunnableStateChangeListener mOnSegRunnableStateChangeListener;
    public void setSegRunnableStateChangeListener(OnSegRunnableStateChangeListener s){
        mOnSegRunnableStateChangeListener=s;
    }
    public interface OnSegRunnableStateChangeListener {
        void onSegRunnableStateChange(DownloadTaskSegRunnable segRunnable);
    }
    /**
     * Example: offset 1000, segSize 500 and downloadSize 200 give startOffset 1200, endOffset 1499
     * and needDownloadSize 300.
     */
    public DownloadTaskSegRunnable(DownloadTaskInfo downloadTaskInfo, DownloadTaskSegInfo downloadTaskSegInfo) {
        mDownloadTaskInfo = downloadTaskInfo;
        mDownloadTaskSegInfo = downloadTaskSegInfo;
        int downloadSize = mDownloadTaskSegInfo.getDownloadSize();
        startOffset = mDownloadTaskSegInfo.getOffset() + downloadSize;
        endOffset = mDownloadTaskSegInfo.getOffset()+mDownloadTaskSegInfo.getSegSize() - 1;
        if (downloadSize < mDownloadTaskSegInfo.getSegSize()) {
            needDownloadSize = endOffset-startOffset + 1;
        } else if (downloadSize == mDownloadTaskSegInfo.getSegSize()) {
            // The listener field is still null here, so this only writes state 4 into mState and
            // the segment info.
            setState(4);
        } else if (downloadSize > mDownloadTaskSegInfo.getSegSize()) {
            // A recorded size larger than the segment cannot be resumed, so the whole segment is
            // fetched again from its first byte.
            mDownloadTaskSegInfo.setDownloadSize(0);
            startOffset = mDownloadTaskSegInfo.getOffset();
            endOffset = mDownloadTaskSegInfo.getOffset()+mDownloadTaskSegInfo.getSegSize() - 1;
            needDownloadSize = mDownloadTaskSegInfo.getSegSize();
        }
        // Re-read from the segment info, so in the complete case it is 4 (written by setState just
        // above), and otherwise it is whatever state the segment info held.
        mState = mDownloadTaskSegInfo.getState();
        mFuture = new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                mTaskInvoked.set(true);
                // Lowers the pool thread's priority for this task, since call runs on that thread.
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                startDownload();
                return null;
            }
        }){
            @Override
            protected void done() {
                // FutureTask calls done after a normal return, an exception or a cancel, so isDone
                // turns true in every case.
                mTaskFinish.set(true);
                LogUtils.i(DownloadSettings.DOWNLOAD_TAG,mDownloadTaskInfo.getShowName()+" segid:"+mDownloadTaskSegInfo.getSegId()+" 线程跑完了");
                if (!mTaskInvoked.get()) {
                    setState(3);
                    LogUtils.i(DownloadSettings.DOWNLOAD_TAG,mDownloadTaskInfo.getShowName()+" segid:"+mDownloadTaskSegInfo.getSegId()+" 未开始就取消");
                } else if (isSegCancelled()) {
                    setState(3);
                    LogUtils.i(DownloadSettings.DOWNLOAD_TAG,mDownloadTaskInfo.getShowName()+" segid:"+mDownloadTaskSegInfo.getSegId()+" 中途下载取消");
                } else {
                    LogUtils.i(DownloadSettings.DOWNLOAD_TAG,mDownloadTaskInfo.getShowName()+" segid:"+mDownloadTaskSegInfo.getSegId()+" 正常跑完了？？？");
                }
            }
        };
    }

    private int haveReadSize;

    /**
     * The data array goes with the block to the write queue and is not reused here. A null from
     * the block pool means a fresh block is made. When the segment is cancelled the block is not
     * queued, but the bytes are still counted as read.
     */
    private void addByteIntoQueue(byte[] data, int startPos, int dataSize) throws InterruptedException {
        WriteThreadManager.WriteBlock writeBlock = mWriteThreadManager.getWriteBlockPool().acquire();
        if (writeBlock == null) {
            writeBlock = new WriteThreadManager.WriteBlock();
        }
        writeBlock.data = data;
        writeBlock.startPos = startPos;
        writeBlock.dataSize = dataSize;
        writeBlock.downloadTaskSegRunnable = this;
        if (!isSegCancelled()) {
            mWriteThreadManager.addWriteBlock(writeBlock);
        } else {
            LogUtils.i(DownloadSettings.DOWNLOAD_TAG, mDownloadTaskInfo.getShowName() + "#" + mDownloadTaskSegInfo.getSegId() + "if downloadTaskSegRunnable isSegCancelled is true,then not add WriteBlock.");
        }
        addHaveReadSize(dataSize);
    }

    /**
     * haveReadSize is the distance from startOffset to the next byte to request; startDownload
     * builds each retry's Range from it.
     */
    public void addHaveReadSize(int readSize) {
        haveReadSize = haveReadSize + readSize;
        LogUtils.i(DownloadSettings.DOWNLOAD_TAG, mDownloadTaskInfo.getShowName() + "#" + mDownloadTaskSegInfo.getSegId() + "#已读数据:" + haveReadSize );
    }

    private int haveWriteSize;

    /**
     * Also raises the segment info's downloadSize, so a later constructor resumes from it.
     * Example: needDownloadSize 300, with writes of 256 and then 44, reaches 300 and sets state 4.
     */
    public void addHaveWriteSize(int writeSize) {
        haveWriteSize = haveWriteSize + writeSize;
        int downloadSize = mDownloadTaskSegInfo.getDownloadSize();
        downloadSize = downloadSize + writeSize;
        mDownloadTaskSegInfo.setDownloadSize(downloadSize);
        LogUtils.i(DownloadSettings.DOWNLOAD_TAG, mDownloadTaskInfo.getShowName() + "#" + mDownloadTaskSegInfo.getSegId() + "#已下载数据:" + haveWriteSize + "#需要下载数据:" + needDownloadSize);
        // Equality is tested, so the segment is marked complete only when the counted writes hit
        // the needed size exactly.
        if (haveWriteSize == needDownloadSize) {
            LogUtils.i(DownloadSettings.DOWNLOAD_TAG, mDownloadTaskInfo.getShowName() + "segid:" + mDownloadTaskSegInfo.getSegId() + "#STATE_VALIDATE");
            setState(4);
        }
    }

    public String getTmpPath() {
        return mDownloadTaskInfo.getTmpPath();
    }

    public void executeOnExecutor() {
        ThreadPoolUtil.THREAD_POOL_EXECUTOR.submit(mFuture);
    }

    public void setState(int state) {
        setState(state,0);
    }
    /**
     * The one-argument overload passes 0, so every state change also resets mErrCode. The listener
     * runs on the caller's thread, which can be the download thread.
     */
    public void setState(int state,int errCode) {
        mState = state;
        mErrCode=errCode;
        mDownloadTaskSegInfo.setState(state);
        if(mOnSegRunnableStateChangeListener!=null)
            mOnSegRunnableStateChangeListener.onSegRunnableStateChange(this);

    }

    public int getState() {
        return mState;
    }
    public int getErrCode() {
        return mErrCode;
    }

    public boolean isValidate(){
        return mState==4;
    }
    public boolean isError(){
        return mState==6;
    }

    /**
     * The flag is set before FutureTask.cancel, so a loop that is running stops at its next check
     * even if it is never interrupted.
     */
    boolean cancel(boolean mayInterruptIfRunning) {
        mCancelled.set(true);
        return mFuture.cancel(mayInterruptIfRunning);
    }
    public final boolean isSegCancelled() {
        return mCancelled.get();
    }
    public boolean isDone() {
        return mTaskFinish.get();
    }
    /**
     * The interrupt can break a sleep in the retry loop or come out of addByteIntoQueue as
     * InterruptedException.
     */
    public void stop(){
        boolean cancel = cancel(true);
        LogUtils.i(DownloadSettings.DOWNLOAD_TAG,mDownloadTaskInfo.getShowName()+"segid:"+mDownloadTaskSegInfo.getSegId()+" stop:"+cancel);
    }
    public int getConnectTimes() {
        return connectTimes;
    }
    /**
     * Each pass opens one connection and handles its response. A break (terminal error, cancel or
     * full range read) skips the retry sleep, while every other outcome sleeps and tries again
     * until the attempt limit is reached.
     */
    public void startDownload() {
        int errorCode = 0;
        while (connectTimes < DownloadSettings.REPEAT_CONNECT_TIMES && !isSegCancelled()) {
            connectTimes++;
            HttpURLConnection downloadConnect = null;
            InputStream netInputStream = null;
            byte[] byteBufData = null;
            try {
                URL url = new URL(mDownloadTaskInfo.getDownloadUrl());
                downloadConnect = DownloadUtils.createHttpURLConnection(url);
                // resume from the first byte not yet read; the blocks read are queued or written
                int startOffset=this.startOffset+haveReadSize;
                // Example: segment offset 0, segSize 100000 and two full 32768-byte buffers queued
                // before a failure give haveReadSize 65536, so the retry asks for
                // bytes=65536-99999.
                downloadConnect.setRequestProperty("Range", "bytes=" + startOffset + "-" + endOffset);
                int responseCode = downloadConnect.getResponseCode();
                LogUtils.i(DownloadSettings.DOWNLOAD_TAG, mDownloadTaskInfo.getShowName() + " segid:" + mDownloadTaskSegInfo.getSegId() + " responseCode:" + responseCode + " startOffset:" + this.startOffset+" - "+endOffset);

                // 416, 404 and 410 are final: each maps to its own error code, sets state 6 and
                // stops retrying.
                if (responseCode == 416) {
                    errorCode = 12;
                    setState(6,errorCode);
                    break;
                } else if (responseCode == 404) {
                    errorCode = 11;
                    setState(6,errorCode);
                    break;
                } else if (responseCode == 410) {
                    errorCode = 15;
                    setState(6,errorCode);
                    break;
                } else if (responseCode == 206 || (responseCode == 200 && startOffset == 0 && endOffset == mDownloadTaskInfo.getFileSize() - 1)) {
                    // A 200 carries the whole file from byte 0, so it is taken only when the whole
                    // file was asked for; any other 200 is retried like an unexpected code.
                    if (isSegCancelled()) {
                        break;
                    }
                    //提前设置STATE为DOWNLOADING
                    setState(2);
                    LogUtils.i(DownloadSettings.DOWNLOAD_TAG, mDownloadTaskInfo.getShowName() + "#" + mDownloadTaskSegInfo.getSegId() + "# Start downloading!!!!!!!!!!!!!!!!!!!!!!!!!!");
                    netInputStream = downloadConnect.getInputStream();
                    ByteArrayPool byteArrayPool = mWriteThreadManager.getByteArrayPool();
                    String networkType = NetworkUtils.getNetworkType(SdkConfig.mAppCtx);
                    // 4G, WiFi and any type not listed keep 32 KiB; 3G gets 16 KiB and 2G gets 8
                    // KiB.
                    int localBufferSize = WRITE_BUFF_SIZE;
                    if (networkType.equals(NetworkUtils.NETWORK_TYPE_4G) || networkType.equals(NetworkUtils.NETWORK_TYPE_WIFI)) {
                        localBufferSize = WRITE_BUFF_SIZE;
                    } else if (networkType.equals(NetworkUtils.NETWORK_TYPE_3G)) {
                        localBufferSize = WRITE_BUFF_SIZE / 2;
                    } else if (networkType.equals(NetworkUtils.NETWORK_TYPE_2G)) {
                        localBufferSize = WRITE_BUFF_SIZE / 4;
                    }
                    byteBufData = byteArrayPool.getBuf(localBufferSize);
                    int byteOffset = 0;
                    int lenCount;
                    do {
                        // The full buffer from the last pass now belongs to a queued block, so a
                        // new one is taken from the pool.
                        if (byteOffset == localBufferSize) {
                            byteBufData = byteArrayPool.getBuf(localBufferSize);
                            byteOffset = 0;
                        }
                        lenCount = netInputStream.read(byteBufData, byteOffset, localBufferSize - byteOffset);
                        if (lenCount != -1) {
                            byteOffset += lenCount;
                            // keep filling the current buffer until it is full
                            if (byteOffset != localBufferSize) {
                                continue;
                            }
                            // The block carries its absolute file position. The local startOffset
                            // then moves past it while haveReadSize grows by the same amount, so
                            // both stay in step.
                            addByteIntoQueue(byteBufData, startOffset, byteOffset);
                            startOffset += localBufferSize;
                        } else if (byteOffset > 0) {
                            addByteIntoQueue(byteBufData, startOffset, byteOffset);
                            startOffset += byteOffset;
                        }else{
                            // The stream ended on an empty buffer, which goes back to the pool
                            // unused.
                            byteArrayPool.returnBuf(byteBufData);
                        }
                        // Null marks the buffer as handed off so finally won't return it; the
                        // continue above skips this line, keeping a part-filled buffer referenced.
                        byteBufData = null;
                    } while (lenCount != -1 && !isSegCancelled());
                    if (isSegCancelled()) {
                        LogUtils.i(DownloadSettings.DOWNLOAD_TAG, mDownloadTaskInfo.getShowName() + "#" + mDownloadTaskSegInfo.getSegId() + "# cancel!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! haveReadSize:" + haveReadSize);
                    } else {
                        LogUtils.i(DownloadSettings.DOWNLOAD_TAG, mDownloadTaskInfo.getShowName() + "#" + mDownloadTaskSegInfo.getSegId() + "# normal!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! haveReadSize:" + haveReadSize);
                    }
                    errorCode = 0;
                    // The loop exits once the whole range was read or the segment was cancelled; a
                    // stream that ended early is fetched again from the first byte not read. Whether
                    // the segment finished is decided by the write count in addHaveWriteSize.
                    if (haveReadSize >= needDownloadSize || isSegCancelled()) {
                        break;
                    }
                } else {
                    errorCode = 0;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                errorCode = 10;
                setState(6,errorCode);
                break;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                errorCode = 5;
            } catch (ConnectTimeoutException e) {
                e.printStackTrace();
                errorCode = 5;
            } catch (SocketException e) {
                e.printStackTrace();
                // Only this exact message is final; a reset records 17 and any other socket error
                // records 18, and both retry.
                if ("recvfrom failed: ETIMEDOUT (Connection timed out)".equals(e.getMessage())) {
                    errorCode = 1;
                    setState(6,errorCode);
                    break;
                }
                if ("recvfrom failed: ECONNRESET (Connection reset by peer)".equals(e.getMessage())) {
                    errorCode = 17;
                } else {
                    errorCode = 18;
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                errorCode = 1;
                setState(6,errorCode);
                break;
            } catch (IOException e) {
                e.printStackTrace();
                errorCode = 0;
            } catch (InterruptedException e) {
                e.printStackTrace();
                errorCode = 0;
                setState(3);
                break;
            } finally {
                // Non-null only when the buffer was never queued, such as after a cancel or an
                // error in the middle of a buffer, so it goes back to the pool here.
                if (byteBufData != null) {
                    mWriteThreadManager.getByteArrayPool().returnBuf(byteBufData);
                }
                try {
                    if (netInputStream != null) {
                        netInputStream.close();
                    }
                    if (downloadConnect != null) {
                        downloadConnect.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            //disconnect后延迟重试
            try {
                // An interrupt here is swallowed; a stop has already set the cancel flag, so the
                // loop condition ends the loop.
                TimeUnit.SECONDS.sleep(DownloadSettings.RETRY_CONNECT_INTERVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cancellation wins over everything else. Otherwise, once the counter has reached the
        // limit, the last recorded errorCode is reported with state 6.
        if(isSegCancelled()){
            setState(3);
            LogUtils.i(DownloadSettings.DOWNLOAD_TAG, mDownloadTaskInfo.getShowName() + "#" + mDownloadTaskSegInfo.getSegId() + "#再判断一次是否已经取消了！！！！！！！！！");
        }else if (connectTimes >= DownloadSettings.REPEAT_CONNECT_TIMES) {
            LogUtils.i(DownloadSettings.DOWNLOAD_TAG, mDownloadTaskInfo.getShowName() + "#" + mDownloadTaskSegInfo.getSegId() + "# repeat connect times errorCode:" + errorCode);
            setState(6,errorCode);
        }
    }
}
