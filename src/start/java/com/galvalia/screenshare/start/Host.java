package com.galvalia.screenshare.start;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Process;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The host's part that Robolectric leaves out: which process the manifest gives a component, and
 * making this JVM that process before the Application is created (the runner and the tests use
 * {@code @LazyApplication(LazyLoad.ON)} for that).
 */
public final class Host
{
	private static final String ANDROID = "http://schemas.android.com/apk/res/android";
	private static String currentProcess;

	/** A component of the manifest: its class, the process it runs in, the action it was found by. */
	public static final class Component
	{
		public final String className;
		public final String process;
		public final String action;

		Component(String className, String process, String action)
		{
			this.className = className;
			this.process = process;
			this.action = action;
		}
	}

	private Host()
	{
	}

	/** The manifest that the build hands Robolectric. */
	public static Element manifest() throws Exception
	{
		Properties config = new Properties();
		try (InputStream in = Host.class.getResourceAsStream("/com/android/tools/test_config.properties"))
		{
			config.load(in);
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new File(config.getProperty("android_merged_manifest")));
		return doc.getDocumentElement();
	}

	/**
	 * The component that {@code what} names: a class name (full, or relative to the package), an
	 * intent action, or, when empty, the MAIN/LAUNCHER activity. Null when the manifest has none.
	 */
	public static Component find(String what) throws Exception
	{
		Element manifest = manifest();
		String pkg = manifest.getAttribute("package");
		Element application = (Element) manifest.getElementsByTagName("application").item(0);
		String appProcess = processName(pkg, application.getAttributeNS(ANDROID, "process"));
		for (String tag : new String[] { "activity", "activity-alias", "service", "receiver" })
		{
			NodeList nodes = application.getElementsByTagName(tag);
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Element e = (Element) nodes.item(i);
				String name = e.getAttributeNS(ANDROID, "name");
				String className = name.startsWith(".") ? pkg + name : name;
				String own = e.getAttributeNS(ANDROID, "process");
				String process = own.isEmpty() ? appProcess : processName(pkg, own);
				if (!what.isEmpty() && (what.equals(className) || what.equals(name)))
				{
					return new Component(className, process, null);
				}
				String action = matchingAction(e, what);
				if (action != null)
				{
					return new Component(className, process, action);
				}
			}
		}
		return null;
	}

	private static String matchingAction(Element component, String what)
	{
		NodeList filters = component.getElementsByTagName("intent-filter");
		for (int i = 0; i < filters.getLength(); i++)
		{
			Element filter = (Element) filters.item(i);
			boolean main = false;
			boolean launcher = false;
			NodeList actions = filter.getElementsByTagName("action");
			for (int j = 0; j < actions.getLength(); j++)
			{
				String action = ((Element) actions.item(j)).getAttributeNS(ANDROID, "name");
				if (!what.isEmpty() && what.equals(action))
				{
					return action;
				}
				main |= "android.intent.action.MAIN".equals(action);
			}
			NodeList categories = filter.getElementsByTagName("category");
			for (int j = 0; j < categories.getLength(); j++)
			{
				launcher |= "android.intent.category.LAUNCHER".equals(((Element) categories.item(j)).getAttributeNS(ANDROID, "name"));
			}
			if (what.isEmpty() && main && launcher)
			{
				return "android.intent.action.MAIN";
			}
		}
		return null;
	}

	private static String processName(String pkg, String process)
	{
		if (process.isEmpty())
		{
			return pkg;
		}
		return process.startsWith(":") ? pkg + process : process;
	}

	/**
	 * Makes this JVM the process of that name: ActivityManager lists it first for this pid. Call it
	 * before the Application is created, as the system starts a process before its Application.
	 */
	public static void setProcess(String processName)
	{
		currentProcess = processName;
		List<ActivityManager.RunningAppProcessInfo> processes = ReflectionHelpers.getStaticField(ShadowActivityManager.class, "processes");
		processes.add(0, new ActivityManager.RunningAppProcessInfo(processName, Process.myPid(), null));
	}

	/**
	 * Creates each service of this process that the program has asked to start, as the system
	 * would, and lets a bindService to it reach its binder. A service of another process can't run
	 * in this JVM: it is left out. Returns the last one created.
	 */
	public static Service startServices(Application app) throws Exception
	{
		Service service = null;
		Intent intent;
		while ((intent = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null)
		{
			if (!find(intent.getComponent().getClassName()).process.equals(currentProcess))
			{
				continue;
			}
			Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
			org.robolectric.Shadows.shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), service.onBind(intent));
		}
		return service;
	}
}
