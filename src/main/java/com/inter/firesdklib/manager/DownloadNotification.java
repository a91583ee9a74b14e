/*
 * Shows and updates status-bar notifications for APK downloads; every method that posts returns
 * early when VersionController.isGpVersion() is true, except
 * updateDownloadManagerStateNotification. Each package gets its own progress notification, with an
 * id taken from the package name's hashCode. That Notification is kept in mapNotifications so that
 * later calls can change its RemoteViews in place and post it again. The usual order is
 * showNotification to create it, showNotification again for each progress update,
 * showCompletedNotification to turn it into a tap-to-install entry, and removeNotification to drop
 * it. A separate summary notification counts running and finished downloads.
 */
package com.inter.firesdklib.manager;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.inter.firesdklib.R;
import com.inter.firesdklib.common.Constants;
import com.inter.firesdklib.common.SdkConfig;
import com.inter.firesdklib.download.core.DownloadTaskInfo;
import com.inter.firesdklib.image.core.ImageLoader;
import com.inter.firesdklib.image.core.assist.FailReason;
import com.inter.firesdklib.image.core.listener.ImageLoadingListener;
import com.inter.firesdklib.ui.AppListActivity;
import com.inter.firesdklib.utils.AssetsUtil;
import com.inter.firesdklib.utils.LogUtils;
import com.inter.firesdklib.utils.VersionController;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载APK 时 需要手机通知栏的管理
 */

public class DownloadNotification {

    /**
     * Created lazily by the first getInstance call; the Context from that first call is kept for
     * the life of the process.
     */
    private static DownloadNotification instance;

    private NotificationManager mNotificationManager;

    /**
     * Fixed id of the summary posted by refreshDownloadNotification, so each call replaces the
     * previous summary instead of adding a new one.
     */
    private static int notificationId = 1000; // 刷新通知栏 显示下载数量的id

    /**
     * Maps the package-name hashCode to the Notification posted under that id;
     * showCompletedNotification edits entries only if they are in this map.
     */
    public Map<Integer, Notification> mapNotifications = new HashMap<>();
    private Context mContext;

    private DownloadNotification(Context context) {
        mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mContext = context;
    }

    /**
     * Any later Context argument is ignored once the instance exists.
     */
    public static DownloadNotification getInstance(Context context) {
        if (instance == null) {
            instance = new DownloadNotification(context);
        }
        return instance;
    }

    /**
     * 移除下载通知 id = packagename. hashcode==== notify 到 contentview 只能先移除 在重新生成
     */
    public void removeNotification(int notifyId) {
        LogUtils.d("removeNotification--" + notifyId);
        if (mapNotifications.containsKey(notifyId)) {
            mapNotifications.remove(notifyId); // remove 下载Notification
            mNotificationManager.cancel(notifyId);
        }
    }

    /**
     * 移除所有下载通知
     */
    public void removeAllNotification() {
        // cancelAll clears every notification this app has posted, including both download
        // summaries.
        mapNotifications.clear();
        mNotificationManager.cancelAll();
    }

    /**
     * 下载完成提示 通知栏
     *
     * @param uniqueId
     * @param packagename
     */
    public void showCompletedNotification(String uniqueId, String packagename) {
        if (VersionController.isGpVersion()) {
            return;
        }
        LogUtils.d(uniqueId + "下载成功");
        // 为点击事件设置Intent
        int notifiId = packagename.hashCode();

        // If no progress notification exists for this package, nothing is shown.
        if (mapNotifications.containsKey(notifiId)) {
            Notification notification = mapNotifications.get(notifiId);
            RemoteViews view = notification.contentView;

            // Tapping opens AppListActivity with this download's unique id and package name, so
            // the screen can act on that APK.
            Intent intent = new Intent(mContext, AppListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(AppListActivity.KEY_UNIQUEID, uniqueId);
            bundle.putString(AppListActivity.KEY_PACKAGENAME, packagename);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Using the package-based id as the request code gives each package its own
            // PendingIntent; FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the
            // same code.
            PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                    notifiId, /* 请求码 */
                    intent, PendingIntent.FLAG_UPDATE_CURRENT); // 设置PendingIntent
            view.setOnClickPendingIntent(
                    AssetsUtil.getId(AssetsUtil.id_dowmload_notification_click,
                            AssetsUtil.id), contentIntent);
            view.setTextViewText(AssetsUtil.getId(AssetsUtil.id_dowmload_percent,
                    AssetsUtil.id), Constants.CLICK_TO_INSTALL);

            // 0xff21c01d is an opaque ARGB colour for the "click to install" label.
            view.setTextColor(AssetsUtil.getId(AssetsUtil.id_dowmload_percent,
                    AssetsUtil.id), 0xff21c01d);
            notification.contentView = view;
            // Assigning the flags replaces every earlier flag with FLAG_AUTO_CANCEL alone, so one
            // tap dismisses the entry.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            mNotificationManager.notify(notifiId, notification);
        }
    }

    /**
     * 显示通知
     *
     * @param info
     * @param downloadSize
     */
    public void showNotification(DownloadTaskInfo info, int downloadSize) {
        if (VersionController.isGpVersion()) {
            return;
        }

        String packagename = info.getPackageName();
        // Multiplying by 100L does the math in long, so large sizes don't overflow int. For
        // example, 512 of 2048 bytes gives 51200 / 2048 = 25, shown as "25%".
        int percent = (int) (downloadSize * 100L / info.getFileSize());
        String percentText = "0%";
        // Any result of 0 or below keeps the "0%" text.
        if (percent > 0) {
            percentText = String.format("%1$d%%", percent);// 显示百分比 需要动态刷更新
        }

        int notifiId = packagename.hashCode();

        LogUtils.d(" packagename==" + packagename + "   size=="
                + info.getDownloadSize() + "  " + info.getIconUrl() + "percent=="
                + percent);

        // An existing entry only has its percent text changed; the click intent and icon set when
        // it was created are kept.
        if (mapNotifications.containsKey(notifiId)) {
            Notification notification = mapNotifications.get(notifiId);
            RemoteViews view = notification.contentView;

            view.setTextViewText(AssetsUtil.getId(AssetsUtil.id_dowmload_percent,
                    AssetsUtil.id), percentText);
            notification.contentView = view;
            mNotificationManager.notify(notifiId, notification);
        } else {
            LogUtils.d(notifiId + "is not exist");

            // The builder is given SdkConfig.mAppCtx, not mContext, so SdkConfig must already hold
            // the application context.
            Notification.Builder builder = new Notification.Builder(SdkConfig.mAppCtx);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            builder.setContentTitle("Download App");
            builder.setContentText("Test !!!");
            builder.setSmallIcon(AssetsUtil.getId(AssetsUtil.ic_small_diamond,
                    AssetsUtil.drawable));
            Notification notification = builder.build();
            // From Android 7 the builder leaves contentView unset; the updates above rewrite it.
            if (notification.contentView == null) {
                notification.contentView = builder.createContentView();
            }
            // This first click intent has no extras; showCompletedNotification later adds the
            // unique id and package name.
            Intent intent = new Intent(mContext, AppListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                    notifiId, /* 请求码 */
                    intent, PendingIntent.FLAG_UPDATE_CURRENT); // 设置PendingIntent
            notification.contentIntent = contentIntent;
            mNotificationManager.notify(notifiId, notification);
            // The entry is stored only after its first post, so the next call for this package
            // takes the update branch above.
            mapNotifications.put(notifiId, notification);
        }
    }

    /**
     * 设置大图片
     *
     * @param bitmapUrl   图片Url
     * @param contentView RemoteViews 远程视图
     * @param context
     */
    public void setDownloadPic(String bitmapUrl, final RemoteViews contentView, Context context) {
        if (VersionController.isGpVersion()) {
            return;
        }
        ImageLoader.getInstance().loadImage(bitmapUrl, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                contentView.setImageViewBitmap(AssetsUtil.getId(AssetsUtil.id_dowmload_notification_logo,
                        AssetsUtil.id), loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    public void refreshDownloadNotification(Context context, int downloadTaskSize, int completeTaskSize) {
        if (VersionController.isGpVersion()) {
            return;
        }
        // For example, 3 running and 1 finished gives "Download(3) Complete(1)".
        String message = "Download(dd) Complete(cc)";
        String notificationText = message.replace("dd", String.valueOf(downloadTaskSize));
        notificationText = notificationText.replace("cc", String.valueOf(completeTaskSize));
        Notification.Builder builder = new Notification.Builder(SdkConfig.mAppCtx);
        // The summary stays pinned while any download is running and becomes dismissible when none
        // are.
        if (downloadTaskSize > 0) {
            builder.setOngoing(true);
        } else {
            builder.setOngoing(false);
        }
        builder.setAutoCancel(true);
        builder.setContentTitle("Download App");
        builder.setContentText(notificationText);
        builder.setSmallIcon(AssetsUtil.getId(AssetsUtil.ic_small_diamond, AssetsUtil.drawable));
        Notification notification = builder.build();
        Intent intent = new Intent(context, AppListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                notificationId, /* 请求码 */
                intent, PendingIntent.FLAG_UPDATE_CURRENT); // 设置PendingIntent
        notification.contentIntent = contentIntent;

        mNotificationManager.notify(notificationId, notification);
    }

    /**
     * Posts the channel-based summary under fixed id 1 through NotificationCompat. On Android O
     * and later, a notification needs a channel, so "download_channel" is registered first with
     * low importance, no sound and no badge. It is swipeable and auto-cancels only when no
     * download is running.
     */
    public void updateDownloadManagerStateNotification(final Context context, int downloadTaskSize, int completeTaskSize) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("download_channel",
                    "Download", importance);
            notificationChannel.setSound(null,null);
            notificationChannel.setShowBadge(false);
            notificationChannel.setBypassDnd(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(context, AppListActivity.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(intent);

        // 目标是 Activity，点击通知时启动 AppListActivity
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        String notificationText = "Downloading(" + downloadTaskSize + ") Completed(" + completeTaskSize + ")";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "download_channel");
        builder.setSmallIcon(R.drawable.com_iinmobi_adsdk_ic_small_diamond)
                .setContentTitle("Download App")
                .setContentText(notificationText)
                .setContentIntent(contentIntent);
        if (downloadTaskSize > 0) {
            builder.setOngoing(true)
                    .setAutoCancel(false);
        } else {
            builder.setOngoing(false)
                    .setAutoCancel(true);
        }

        Notification notification = builder.build();

        notificationManager.notify(1, notification);
    }

}
