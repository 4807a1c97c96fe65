package com.galvalia.screenshare.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's activity stack on a device that no test drives screen by screen (the other device):
 * each activity of this package that the program starts is created and shown, as the system
 * does; one already on the stack gets the intent instead when CLEAR_TOP or (on top) SINGLE_TOP
 * asks for that, the ones above it finishing. Finished activities are destroyed. Intents for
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
				close(stack.remove(i));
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
		boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
		boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
		if (found >= 0 && (clearTop || singleTop && found == stack.size() - 1))
		{
			boolean below = found < stack.size() - 1;
			while (stack.size() > found + 1)
			{
				close(stack.remove(stack.size() - 1));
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

	private static void close(ActivityController<? extends Activity> c)
	{
		c.pause().stop().destroy();
	}
}
