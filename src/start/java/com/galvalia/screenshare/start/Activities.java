package com.galvalia.screenshare.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's activity stack on a device that no test drives screen by screen (the other device):
 * each activity of this package that the program starts is created and shown, as the system
 * does; one already on the stack gets the intent instead when CLEAR_TOP or (on top) SINGLE_TOP
 * asks for that, or its launch mode in the manifest (singleTask, singleTop), the ones above it
 * finishing. Finished activities are destroyed (paused first only when on top). Intents for
 * other packages, or for another process of this one (not hosted here), are kept in
 * {@link #others}.
 */
public final class Activities
{
	private final Application app;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	public final List<Intent> others = new ArrayList<Intent>();

	public Activities(Application app)
	{
		this.app = app;
	}

	/** Starts what was asked for since the last call and destroys what finished. */
	public void run() throws Exception
	{
		for (int i = stack.size() - 1; i >= 0; i--)
		{
			if (stack.get(i).get().isFinishing())
			{
				close(stack.remove(i), i == stack.size());
				if (i == stack.size() && i > 0)
				{
					stack.get(i - 1).resume();
				}
			}
		}
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null)
		{
			start(intent);
		}
	}

	/** The activity on top, or null. */
	public Activity top()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** The activities from the bottom up. */
	public List<Activity> all()
	{
		List<Activity> all = new ArrayList<Activity>();
		for (ActivityController<? extends Activity> c : stack)
		{
			all.add(c.get());
		}
		return all;
	}

	private void start(Intent intent) throws Exception
	{
		if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())
				|| !Host.find(intent.getComponent().getClassName()).process.equals(Host.process()))
		{
			others.add(intent);
			return;
		}
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		int found = -1;
		for (int i = 0; i < stack.size(); i++)
		{
			if (stack.get(i).get().getClass() == cls)
			{
				found = i;
			}
		}
		int launchMode = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 || launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
		if (found >= 0 && (clearTop || singleTop && found == stack.size() - 1))
		{
			boolean below = found < stack.size() - 1;
			int last = stack.size() - 1;
			for (int top = last; top > found; top--)
			{
				close(stack.remove(top), top == last);
			}
			stack.get(found).newIntent(intent);
			if (below)
			{
				stack.get(found).resume();
			}
			return;
		}
		if (!stack.isEmpty())
		{
			stack.get(stack.size() - 1).pause();
		}
		stack.add(Robolectric.buildActivity(cls, intent).setup());
	}

	/** Only the top activity is resumed; the others were paused when one came over them. */
	private static void close(ActivityController<? extends Activity> c, boolean resumed)
	{
		(resumed ? c.pause() : c).stop().destroy();
	}
}
