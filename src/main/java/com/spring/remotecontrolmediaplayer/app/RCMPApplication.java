/*
 * Sets up the remote-control communication stack once per process, and only in the process whose
 * name ends with OWN_PROCESS_NAME. create checks the process name and builds the singleton. The
 * singleton records the server role, picks its own and the remote package names, and creates the
 * service proxy and the communication engine. Later callers reach the engine through
 * getCommEngine. The static fields stay null until create has run in the owning process.
 */
package com.spring.remotecontrolmediaplayer.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.spring.remotecontrolmediaplayer.communication.MyServiceProxy;
import com.spring.remotecontrolmediaplayer.communication.RCMPCommunication;
import com.spring.remotecontrolmediaplayer.util.ExConstants;
import com.spring.remotecontrolmediaplayer.util.debugInfo;

public class RCMPApplication {
    /**
     * Suffix matched against the running process name; other processes of the app skip all setup.
     */
    public final static String OWN_PROCESS_NAME = ":remoteScreenShareRCMP";

    public static  RCMPApplication instance = null;

    public final Application mApp;

    public static MyServiceProxy mMyServiceProxy = null;

    private static RCMPCommunication mComm = null;

    public static boolean mIsLocalMedia = false;

    private RCMPApplication(Application app, boolean isServer) {
        if(ExConstants.DEBUG)debugInfo.logd(new Exception(), "app init");
        this.mApp = app;
        // The role is stored globally before initRCMPEnv reads it to choose package names.
        ExConstants.IS_SERVER = isServer;
        initRCMPEnv();
    }

    private void initRCMPEnv()
    {
        String packageName = null;
        String remotePackageName = null;
        // The two names swap with the role: a server uses MASTER as its own and SLAVE as remote, a
        // client the reverse.
        if (ExConstants.IS_SERVER) {
            packageName = ExConstants.MASTER_REMOTECONTROL_PACKAGENAME;
            remotePackageName = ExConstants.SLAVE_REMOTECONTROL_PACKAGENAME;
        } else {
            packageName = ExConstants.SLAVE_REMOTECONTROL_PACKAGENAME;
            remotePackageName = ExConstants.MASTER_REMOTECONTROL_PACKAGENAME;
        }

        mMyServiceProxy = new MyServiceProxy(mApp, packageName, remotePackageName);
        mMyServiceProxy.stopHttpFileServer(null);
        // The communication engine is built on the same proxy instance that is kept in
        // mMyServiceProxy.
        mComm = new RCMPCommunication(mApp, mMyServiceProxy);

    }

    public static boolean onCreate(Application app, boolean isHost, boolean isDebug) {
        // The debug flag is set before create, so logging in the constructor already honours it.
        ExConstants.DEBUG = isDebug;
        return create(app, isHost);
    }

    public static boolean create(Application app, boolean isHost) {
        boolean isOwnProcess = isOwnProcess(app);
        // Repeat calls in the same process keep the first instance and its role. In another
        // process nothing is built, yet the result still reports whether this is the own process.
        if (RCMPApplication.instance == null && isOwnProcess) {
            RCMPApplication.instance = new RCMPApplication(app, isHost);
        }
        return isOwnProcess;
    }

    // Determine whether the current process is the own process
    private static boolean isOwnProcess(Application app) {
        boolean isOwn = true;
        if (!TextUtils.isEmpty(RCMPApplication.OWN_PROCESS_NAME)) {
            String currentProcessName = getCurProcessName(app);
            // A process name that cannot be found counts as not the own process.
            isOwn = currentProcessName != null && currentProcessName.endsWith(RCMPApplication.OWN_PROCESS_NAME);
        }
        return isOwn;
    }

    // Get the name of the current process
    private static String getCurProcessName(Context context) {
        int pid = android.os.Process.myPid();
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the running processes for this pid and returns its name, or null when none
        // matches.
        for (ActivityManager.RunningAppProcessInfo appProcess : mActivityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return null;
    }


    public static RCMPCommunication getCommEngine()
    {
        // Null until create has run in the own process.
        return mComm;
    }
}
