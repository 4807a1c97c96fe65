package com.galvalia.screenshare.start;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * The host's part that Robolectric leaves out: ActivityManager.getProcessMemoryInfo asks the
 * system, which Robolectric answers with nothing (null). The host reports one memory record for
 * each process asked about; it keeps no memory accounts, so each record is empty. Everything
 * else is Robolectric's ShadowActivityManager.
 */
@Implements(ActivityManager.class)
public class ShadowProcessMemory extends ShadowActivityManager
{
	@Implementation
	protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids)
	{
		Debug.MemoryInfo[] records = new Debug.MemoryInfo[pids.length];
		for (int i = 0; i < pids.length; i++)
		{
			records[i] = new Debug.MemoryInfo();
		}
		return records;
	}
}
