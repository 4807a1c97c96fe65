package com.galvalia.screenshare;

import android.content.Intent;
import android.graphics.Bitmap;
import com.galvalia.screenshare.IScreenShareServiceCallback;

/** The binder that ScreenShareService returns from onBind. */
interface IScreenShareService {
    boolean registerCallback(IScreenShareServiceCallback cb, String apkPackageName, String remoteApkPackageName, String packageInfo);
    boolean unregisterCallback(IScreenShareServiceCallback cb);
    String getRemoteDeviceName(String apkPackageName);
    int getRemoteDeviceType(String apkPackageName);
    String getRemoteDeviceAddress(String apkPackageName);
    String getRemoteDeviceInfo(String apkPackageName);
    String checkRemotePackage(String apkPackageName, String remotePackageName);
    int sendRemoteActivity(String apkPackageName, in Intent intent);
    int sendRemoteBroadcast(String apkPackageName, in Intent intent);
    int sendRemoteService(String apkPackageName, in Intent intent);
    int sendFile(String apkPackageName, String remotePackageName, String localFilePath, String remoteFilePath, String extraInfo);
    int sendRawFile(String apkPackageName, String remotePackageName, String localFilePath, String remoteFilePath, String extraInfo);
    int sendData(String apkPackageName, String remotePackageName, in byte[] data);
    int enableAppConnection(String apkPackageName, String remotePackageName, in Intent intent, String tipText, String url);
    int disableAppConnection(String apkPackageName, String remotePackageName);
    int getAppConnectionState(String apkPackageName, String remotePackageName);
    boolean checkAppConnection(String apkPackageName, String remotePackageName);
    boolean tickResponse(String apkPackageName, String remotePackageName);
    String getServiceInfo();
    int getApiVersion();
    int showRemoteNotification(String apkPackageName, String remotePackageName, int id, in Bitmap icon, String title, String desc, int defaults, int pendingType, int pendingRequestCode, in Intent pendingIntent, int pendingFlags);
    int cancelRemoteNotification(String apkPackageName, String remotePackageName, int id);
    int cancelSendFile(String apkPackageName, String remotePackageName, String localFilePath, String remoteFilePath, String extraInfo);
    int getErrorCode(String apkPackageName, String remotePackageName);
    String getRemoteDeviceList(String apkPackageName);
    int sendDataWithPriority(String apkPackageName, String remotePackageName, int priority, in byte[] data);
    String startHttpFileServer(String apkPackageName, String remotePackageName, int port, String resourceBase, String contextPath);
    int stopHttpFileServer(String apkPackageName, String remotePackageName, String httpServerUrl);
}
