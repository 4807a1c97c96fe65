package com.galvalia.screenshare;

import com.galvalia.screenshare.service.Log;

class ScreenShareService$SettingsCallBack$2
  extends Thread
{
  ScreenShareService$SettingsCallBack$2(ScreenShareService.SettingsCallBack callBack) {}
  
  /**
   * Same restart as the other callback thread: stop, then start. Any exception, including a null
   * mFileTransfer, is only printed.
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
