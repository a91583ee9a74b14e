/*
 * Downloads one file as byte-range segments. startConnection either reuses a stored file size or
 * probes the URL, with retries, to learn the size and whether ranges are supported, then loads or
 * builds the segment records. startSegRunnable must come after a successful startConnection: it
 * sizes the temp file, starts one runnable per segment, then blocks the calling thread in
 * startListener, which writes progress once a second. Segment runnables report back through
 * onSegRunnableStateChange, which merges their states into the task state under a shared lock.
 * stopDownload and the callback end both loops through the volatile stop flags.
 */
package com.inter.firesdklib.download.core;

import android.text.TextUtils;

import com.inter.firesdklib.download.DownloadSettings;
import com.inter.firesdklib.download.DownloadUtils;
import com.inter.firesdklib.utils.LogUtils;
import com.inter.firesdklib.utils.SdcardUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * 文件下载器:对某一个文件进行分段的任务
 */

public class FileDownloader implements DownloadTaskSegRunnable.OnSegRunnableStateChangeListener {

    /**
     * Set by stopDownload, and by the callback once every segment shares state 6, 4 or 3. It is
     * volatile so the loops in startConnection and startListener see a change made on another
     * thread.
     */
    private volatile boolean isStop = false;
    /**
     * Only stopDownload sets this. While it is true, the stopped state is not written,
     * startListener exits, and segment callbacks change nothing.
     */
    private volatile boolean isDelete = false;
    /**
     * Shared by startSegRunnable's list building and every segment callback, so callbacks run one
     * at a time and never see a half-built list.
     */
    private Object lock = new Object() ;
    /**
     * One runnable per segment record, in the same order. It stays null until startSegRunnable
     * runs.
     */
    List<DownloadTaskSegRunnable> mDownloadTaskSegRunnables;
    /**
     * Each runnable is built from one of these records, and startListener sums their download
     * sizes for progress.
     */
    List<DownloadTaskSegInfo> mDownloadTaskSegInfoList;
    DownloadTaskInfo mDownloadTaskInfo;
    DownloaderManager mDownloaderManager;

    public FileDownloader(DownloadTaskInfo downloadTaskInfo) {
        mDownloadTaskInfo = downloadTaskInfo;
        mDownloaderManager = DownloaderManager.getInstance();

    }

    /**
     * 开始 tcp链接
     * 此链接，与开始具体的下载并不一样
     * 用来判断下载文件的一些基本信息
     */
    public boolean startConnection() {
        // A positive stored size means an earlier probe succeeded, so no request is made. The
        // saved segment records are reused, or rebuilt from the stored size and range flag if none
        // exist.
        int fileSize = mDownloadTaskInfo.getFileSize();
        //下载过，并且信息合法完整的
        if(fileSize>0){
            mDownloadTaskSegInfoList = mDownloaderManager.queryDownloadTaskSegInfoListByUniqueId(mDownloadTaskInfo.getUniqueId());
            if(mDownloadTaskSegInfoList == null){
                doSegmentation();
            }
            return true;
        }


        // The loop allows REPEAT_CONNECT_TIMES + 1 attempts, because the test uses <= before
        // errCnt is incremented. With a limit of 3, errCnt runs from 1 to 4 unless a return or a
        // stop ends it sooner.
        int errCode = 0;
        int errCntMax = DownloadSettings.REPEAT_CONNECT_TIMES;//最多重试的次数
        int errCnt = 0;
        while (errCnt<=errCntMax&&!isStop) {
            errCnt++;
            // Code 5 survives only when a timeout exception is caught. Every other non-returning
            // outcome overwrites it.
            errCode = 5;
            HttpURLConnection conn = null;
            try {
                //2代表正在下载  任务管理线程正在链接Url获取信息
                mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,2, 1);
                //tcp连接
                conn = DownloadUtils.createHttpURLConnection(new URL(mDownloadTaskInfo.getDownloadUrl()));
                int code = conn.getResponseCode();

                // getResponseCode blocks, so stop is checked again after it. A stop with delete
                // returns without writing any state.
                if(isStop){
                    if(!isDelete){
                        mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,3, 0);
                    }
                    return false;
                }
                // Neither 404 nor 410 is retried. Each fails the task at once with its own code.
                if(code == 404){
                    errCode = 11;
                    //404 是无效链接 就判定 是Invalidate文件
                    mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,6, errCode);
                    return false;
                }
                if(code == 410){
                    errCode = 15;
                    //410 是无效链接 就判定 是Invalidate文件
                    mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,6, errCode);
                    return false;
                }
                if (code == HttpURLConnection.HTTP_OK) {
                    // The size comes from the Content-Range total or from Content-Length, and is
                    // -1 when neither parses.
                    int fileSIze = getFileSize(conn);

                    //取不到有效的文件大小 就直接失败
                    if (fileSIze <= 0) {
                        errCode = 16;
                        mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,6, errCode);
                        return false;
                    } else {
                        // Range support is recorded only when Accept-Ranges is exactly bytes.
                        // Without it, doSegmentation makes a single segment.
                        String key = conn.getHeaderField("Accept-Ranges");
                        boolean isBpSupport = false;
                        if (!TextUtils.isEmpty(key) && key.equals("bytes")) {
                            isBpSupport = true;
                        }
                        // The size and range flag are stored before segmenting, because
                        // doSegmentation reads both from mDownloadTaskInfo.
                        mDownloaderManager.updateDownloadTaskInfoSizeAndBP(mDownloadTaskInfo, fileSIze, isBpSupport);
                        //表中查询，是否已经有此文件的分段信息 下载过，但是没有下载完
                        mDownloadTaskSegInfoList = mDownloaderManager.queryDownloadTaskSegInfoListByUniqueId(mDownloadTaskInfo.getUniqueId());
                        if(mDownloadTaskSegInfoList == null) {
                            //对下载任务开始分段
                            doSegmentation();
                        }
                        //确认下载信息可用，后 要返回。不能在此函数中进行 下载分段任务的执行
                        return true;
                    }
                }
                // Any other status code lands here with errCode 0, and the loop tries again.
                errCode = 0;
            }
            catch (MalformedURLException e) {
                errCode = 10;
                //urL格式不对 直接失败
                mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,6, errCode);
                return false;
            } catch (SocketTimeoutException | ConnectTimeoutException e) {
                //超时 重试
            }catch (SocketException e){
                // Matching is on the exact message text. A receive timeout fails at once with code
                // 1, a connection reset retries with 17, and any other socket error retries with
                // 18.
                if(e.getMessage().equals("recvfrom failed: ETIMEDOUT (Connection timed out)")){
                    mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,6, 1);
                    return false;
                }else if(e.getMessage().equals("recvfrom failed: ECONNRESET (Connection reset by peer)")){
                    errCode = 17;
                }else {
                    errCode = 18;
                }
            }catch(UnknownHostException e){
                // An unknown host fails at once with code 1 and is not retried.
                mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,6, 1);
                return false;
            }catch(IOException e){
               // Any other IO error retries, and leaves 0 as the code if retries run out.
               errCode = 0;
            } finally {
                // only the headers are read, so each attempt's connection is closed here
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Once stopped, the pause between attempts is skipped, so the loop ends without
            // waiting.
            if(!isStop){
                try {
                    TimeUnit.SECONDS.sleep(DownloadSettings.RETRY_CONNECT_INTERVAL);
                } catch (InterruptedException e) {
                }
            }
        }

        // When retries run out, errCnt is errCntMax + 1, so the task is failed with the last
        // attempt's code. A stop writes state 3. If a stop happens on the final attempts, both
        // writes run, and the stopped state is written last.
        if (errCnt>=errCntMax) {
            mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,6, errCode);
        }
        if(isStop){
            mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,3, 1);
        }
        return false;
    }

    /**
     * 对下载任务开始分段
     */
    public void doSegmentation(){
        // Builds contiguous, inclusive byte ranges that cover the whole file, keeps them as the
        // current list and hands them to the manager to store.
        int wholeFileSIze = mDownloadTaskInfo.getFileSize();
        boolean isBpSupport = mDownloadTaskInfo.isBpSupport();
        int segCnt = getSegmentationCnt(wholeFileSIze);
        if(!isBpSupport){
            segCnt = 1;//如果不支持 断点续传 就不分段
        }
        // The segment size is the rounded-up quotient. For 700000 bytes and 3 segments it is
        // 233334, giving ranges 0-233333, 233334-466667 and 466668-699999.
        int segSize = 0;
        if(wholeFileSIze % segCnt == 0){
            segSize = wholeFileSIze / segCnt;
        }else{
            segSize = wholeFileSIze / segCnt + 1;
        }
        int fromPos;
        int endPos;

        List<DownloadTaskSegInfo> infoList = new ArrayList<>();
        for (int i = 0; i < segCnt; i++) {
            fromPos = i * segSize;//开始位置
            endPos = (i + 1) * segSize - 1;//结束位置
            // The rounded-up size can overshoot the file, so the last end is clamped. In the
            // example above, the last segment is 233332 bytes.
            if(i == segCnt - 1){
                endPos = wholeFileSIze - 1;//如果是最后一段，结束的位置就是最后一个字节
            }
            int segBufSize = endPos - fromPos +1;
            DownloadTaskSegInfo downloadTaskSegInfo = DownloadTaskSegInfo.createDownloadTaskSegInfo(mDownloadTaskInfo.getUniqueId(),i,fromPos,segBufSize);
            infoList.add(downloadTaskSegInfo);
            LogUtils.i(DownloadSettings.DOWNLOAD_TAG,mDownloadTaskInfo.getShowName()+"创建分段数据:"+mDownloadTaskInfo.getUniqueId()+"#"+i+"#"+fromPos+"#"+segBufSize);
        }
        mDownloadTaskSegInfoList = infoList;
        mDownloaderManager.createDownloadTaskSegInfoList(mDownloadTaskInfo.getUniqueId(),infoList);
    }

    /**
     * Reads mDownloadTaskSegInfoList and the stored size, so startConnection must have returned
     * true first. The calling thread stays here, inside startListener, until the download stops.
     */
    public void startSegRunnable(){
        if(!SdcardUtils.isSdcardAvaliable()){
            mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,6, 3);
            return;
        }
        int code = DownloadSettings.checkDownloadTmpFile(mDownloadTaskInfo);
        if(code != 0){
            mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,6, code);
            return;
        }
        File tmpFile = new File(mDownloadTaskInfo.getTmpPath());
        // The temp file is set to the full size so segments can write at their own offsets in any
        // order. The step is skipped when the length already matches, as on a resume.
        if(tmpFile.length()!=mDownloadTaskInfo.getFileSize()){
            try {
                RandomAccessFile randomAccessFile = new RandomAccessFile(tmpFile,"rw");
                try {
                    randomAccessFile.setLength(mDownloadTaskInfo.getFileSize());//设置文件占的总空间
                } finally {
                    randomAccessFile.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,6, 6);
                return;
            }catch(IOException e){
                e.printStackTrace();
                String msg=e.getMessage();
                // Out-of-space is recognised only by the message text and gives code 4. Any other
                // failure gives code 8.
                if(msg != null &&(msg.contains("ENOSPC")||msg.contains("No space"))){
                    mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,6, 4);
                }else{
                //其他IO错误，如磁盘状态与权限问题
                mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,6, 8);
                }
                return;
            }

        }
        if (mDownloadTaskSegRunnables == null) {
            mDownloadTaskSegRunnables = new ArrayList<>();
        }
        int runnableCnt = mDownloadTaskSegInfoList.size();

        // A segment that ends early reports under the same lock, so it waits until every segment
        // is in the list.
        synchronized (lock) {
            for (int i = 0; i < runnableCnt; i++) {
                DownloadTaskSegRunnable downloadTaskSegRunnable = new DownloadTaskSegRunnable(mDownloadTaskInfo, mDownloadTaskSegInfoList.get(i));
                downloadTaskSegRunnable.setSegRunnableStateChangeListener(this);
                mDownloadTaskSegRunnables.add(downloadTaskSegRunnable);
                // A runnable whose isValidate is true is listed but not executed.
                // isAllSegRunnableDone counts it as finished.
                if(!downloadTaskSegRunnable.isValidate()){
                    downloadTaskSegRunnable.executeOnExecutor();
                }

            }
        }
            //下载100% 又重新开始了
            if(isAllSegRunnableBeenState(4)){
                // If every runnable already reports state 4, the task takes that state at once and
                // no polling starts. Otherwise it is set to state 2 and this thread polls.
                LogUtils.e(DownloadSettings.DOWNLOAD_TAG,"下载100%，又重新开始???????????????");
                mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,4, 0);
            }else{
                mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,2, 0);
                //直接等待在这里，看他们什么时候把下载的信息写入
                startListener();
            }
    }

    /**
     * 每秒把各分段的下载进度写入数据库，并更新下载速度
     */
    public void startListener(){
        // Loops on the caller's thread until stopDownload or the state callback sets a flag. An
        // interrupted sleep simply polls again.
        while (!isStop&&!isDelete) {
            try {
                if(!isStop){
                    //将变化更新到数据库中
                    mDownloaderManager.updateDownloadTaskSegInfo(mDownloadTaskSegInfoList);
                    int currentAllDowload = getAllSegRunnableDownloadSize();
                    int lastAllDownload = mDownloadTaskInfo.getDownloadSize();
                    if(currentAllDowload != lastAllDownload){
                        //以KB为单位
                        int downloadSpeedInfo = (currentAllDowload-lastAllDownload)/1024;

                        mDownloadTaskInfo.addSpeedInfo(downloadSpeedInfo);
                        mDownloaderManager.updateDownloadTaskInfoSize(mDownloadTaskInfo, currentAllDowload,downloadSpeedInfo);
                    }
                    TimeUnit.MILLISECONDS.sleep(1000);
                    continue;
                }
                LogUtils.i(DownloadSettings.DOWNLOAD_TAG, mDownloadTaskInfo.getShowName() +"# startListener()  ============  停止监听");
            } catch (InterruptedException e) {
                // An interrupt does not end the loop; only the flags do.
                e.printStackTrace();
                continue;
            }
            break;
        }

    }

    /**
     * 停止下载任务
     */
    public void stopDownload(boolean isDelete){
        // The flags are set before the runnables are stopped, so the loops end and any later
        // callback already sees isDelete. Before startSegRunnable, the list is null and only the
        // flags change.
        this.isStop = true;
        this.isDelete = isDelete;
        if (mDownloadTaskSegRunnables != null) {
            for (DownloadTaskSegRunnable downloadTaskSegRunnable : mDownloadTaskSegRunnables) {
                if (downloadTaskSegRunnable != null) {
                    downloadTaskSegRunnable.stop();
                }
            }
        }
    }

    /**
     * 所有线程任务都跑完了  -- 结束的状态
     */
    public boolean isAllSegRunnableDone(){
        // A runnable counts as finished if isDone or isValidate is true. An empty list gives true.
        for (DownloadTaskSegRunnable downloadTaskSegRunnable : mDownloadTaskSegRunnables) {
            if(!downloadTaskSegRunnable.isDone()&&!downloadTaskSegRunnable.isValidate()){
                return false;
            }
        }
        return true;
    }

    public boolean isAllSegRunnableBeenState(int state){
        // Compares raw state numbers. An empty list gives true.
        for (DownloadTaskSegRunnable downloadTaskSegRunnable : mDownloadTaskSegRunnables) {
            if(downloadTaskSegRunnable.getState()!=state){
                return false;
            }
        }
        return true;
    }

    public int getSegRunnableErrCode(){
        // Returns the code of the first runnable in list order that is done and in state 6, or 0
        // if there is none.
        for (DownloadTaskSegRunnable downloadTaskSegRunnable : mDownloadTaskSegRunnables) {
            if(downloadTaskSegRunnable.isDone()&&downloadTaskSegRunnable.getState() == 6){
                return downloadTaskSegRunnable.getErrCode();
            }
        }
        return 0;
    }

    /**
     * 获取当前下载任务的总的下载的大小 直接在DownloadTaskSegInfo中去获取，不在DownloadTaskSegRunnable中
     * 获取，毕竟DownloadTaskSegRunnable是在新线程执行的，操作该对象不太安全
     */
    private int getAllSegRunnableDownloadSize(){
        // Sums progress from the segment records rather than the runnables. A null list gives 0.
        int alldownloadSize = 0;
        if (mDownloadTaskSegInfoList != null) {
            for (DownloadTaskSegInfo downloadTaskSegInfo : mDownloadTaskSegInfoList) {
                alldownloadSize += downloadTaskSegInfo.getDownloadSize();
            }
        }
        return alldownloadSize;
    }

    /**
     * 计算文件的大小
     *
     * @param conn HttpURLConnection 对象
     * @return 文件大小，如果没有返回文件大小，则返回-1
     */
    public static int getFileSize(HttpURLConnection conn) {
        // Content-Range wins: for bytes 0-99/5000, the text after the slash gives 5000. A missing
        // header, a non-numeric total or any parse error falls back to Content-Length, and if that
        // fails too the result stays -1.
        int fileSize = -1;
        try {
            String value = conn.getHeaderField("Content-Range");
            if (!TextUtils.isEmpty(value)) {
                int index = value.indexOf("/");
                if (index >= 0) {
                    value = value.substring(index + 1);
                    fileSize = Integer.valueOf(value);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (fileSize == -1) {
            try {
                String value = conn.getHeaderField("Content-Length");
                fileSize = Integer.valueOf(value);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
        return fileSize;
    }

    @Override
    public void onSegRunnableStateChange(DownloadTaskSegRunnable downloadTaskSegRunnable) {
        // The state is read before taking the lock, then evaluated under the same lock that
        // startSegRunnable holds while it builds the list.
        int state = downloadTaskSegRunnable.getState();
        synchronized (lock) {
            segRunnableStateChange(state);
        }
    }

    public void segRunnableStateChange(int state) {
        if(isDelete){//避免下载数据更新在删除之后，导致拉取不到新的下载任务
            return;
        }
        // There are three outcomes: every runnable shares this state, all have finished with mixed
        // states, or some are still running, which only logs.
        boolean isAllBySingleResult = isAllSegRunnableBeenState(state);
        if(isAllBySingleResult){
            // A shared state of 6, 4 or 3 ends the listener loop. Any other shared state keeps it
            // polling.
            if(state == 6 || state == 4 || state == 3){
                isStop = true;
            }
            LogUtils.i(DownloadSettings.DOWNLOAD_TAG,mDownloadTaskInfo.getShowName()+"# segRunnableStateChange 所有线程的状态:"+state);
            // On completion the last speed sample is added here, because setting isStop ends the
            // listener before it could record it.
            if(state == 4){//所有线程都跑完了，用update TaskInfo
                int currentAllDowload = getAllSegRunnableDownloadSize();
                int lastAllDownload = mDownloadTaskInfo.getDownloadSize();
                if(currentAllDowload != lastAllDownload){
                    //以KB为单位
                    int downloadSpeedInfo = (currentAllDowload-lastAllDownload)/1024;
                    mDownloadTaskInfo.addSpeedInfo(downloadSpeedInfo);
                }
            }
            //所有线程的状态一致
            mDownloaderManager.updateDownloadTaskSegInfo(mDownloadTaskSegInfoList);

            // The speed is passed as 0. The segment error code is looked up only for state 6.
            mDownloaderManager.updateDownloadTaskInfoSize(mDownloadTaskInfo, getAllSegRunnableDownloadSize(),0);
            mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,state, state == 6?getSegRunnableErrCode():0);
        }else if(isAllSegRunnableDone()){//所有线程都结束了，但状态不一致
            // Mixed final states: the task gets state 6 with the first failed segment's code, or
            // state 3 when no finished runnable is in state 6.
            isStop = true;
            int errCode = getSegRunnableErrCode();
            if(errCode == 0){
                //正常情况
                mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,3, 0);
                LogUtils.i(DownloadSettings.DOWNLOAD_TAG, mDownloadTaskInfo.getShowName() +"# 所有线程已经跑完，没有发生错误，正常取消");
            }else{
                mDownloaderManager.updateDownloadTaskInfoState(mDownloadTaskInfo,6, errCode);
                LogUtils.i(DownloadSettings.DOWNLOAD_TAG, mDownloadTaskInfo.getShowName()+ "# 所有线程已经跑完，其中某条线程错误码:"+errCode);
            }
        }else{
            //线程中 有的没有跑完 忽略
            LogUtils.i(DownloadSettings.DOWNLOAD_TAG, mDownloadTaskInfo.getShowName() +"# 还有线程没有跑完");
        }

    }

    /**
     * 根据文件大小 计算分段个数
     */
    public static int getSegmentationCnt(int fileSize){
        // Up to 256 KB gives one segment, up to 512 KB gives two, and anything larger gives three.
        // For example, 300000 bytes gives 2.
        int cnt;
        if(fileSize<=256*1024){
            cnt = 1;//256*1024
        }else if(fileSize<=512*1024){
            cnt = 2;//512*1024
        }else{
            cnt = 3;
        }
        return cnt;

    }
}
