package com.galvalia.screenshare;

import com.galvalia.screenshare.service.Log;

class ScreenShareService$SettingsCallBack$1
  extends Thread
{
  ScreenShareService$SettingsCallBack$1(ScreenShareService.SettingsCallBack callBack) {}
  
  /**
   * Restarts the file transfer. A null mFileTransfer or a failure from stopTransfer or
   * startTransfer is printed and dropped.
   */
  public void run()
  {
    Log.i("ScreenShareService", "SettingsCallBack;mFileTransfer=" + ScreenShareService.mFileTransfer);
    try
    {
      ScreenShareService.mFileTransfer.stopTransfer();
      ScreenShareService.mFileTransfer.startTransfer();
      return;
    }
    catch (Exception exception)
    {
      exception.printStackTrace(System.err);
    }
  }
}
