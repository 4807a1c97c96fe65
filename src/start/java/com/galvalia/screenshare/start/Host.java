package com.galvalia.screenshare.start;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Process;
import android.os.storage.StorageManager;

import com.galvalia.screenshare.ExConstants;
import com.galvalia.screenshare.mediaprovider.MediaProvider;
import com.galvalia.screenshare.phone.BuildConfig;
import com.galvalia.screenshare.service.ServiceApplication;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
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
	private static final Map<String, Service> services = new HashMap<String, Service>();
	private static final Map<String, ServiceController<Service>> created = new HashMap<String, ServiceController<Service>>();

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
	 * Each service of the manifest is made now, not yet created, and its binder is what a bind to
	 * it gets: a bind that the Application makes reaches the service once it is created, as the
	 * system holds a bind until the service's process is up.
	 */
	public static void setProcess(String processName) throws Exception
	{
		switchProcess(processName);
		services.clear();
		created.clear();
		Element manifest = manifest();
		String pkg = manifest.getAttribute("package");
		NodeList nodes = manifest.getElementsByTagName("service");
		for (int i = 0; i < nodes.getLength(); i++)
		{
			String name = ((Element) nodes.item(i)).getAttributeNS(ANDROID, "name");
			String className = name.startsWith(".") ? pkg + name : name;
			Service service = Class.forName(className).asSubclass(Service.class).getConstructor().newInstance();
			services.put(className, service);
			IBinder binder = service.onBind(new Intent().setClassName(pkg, className));
			if (binder == null)
			{
				// one that can't be bound (an IntentService) leaves the binds to the others
				continue;
			}
			bindService(new ComponentName(pkg, className), binder);
		}
	}

	/**
	 * Makes binder what a bind to that component gets, as the Application's shadow does, but also
	 * before the Application is created.
	 */
	public static void bindService(ComponentName component, IBinder binder)
	{
		Object instrumentation = Shadow.extract(ShadowInstrumentation.getInstrumentation());
		ReflectionHelpers.callInstanceMethod(instrumentation, "setComponentNameAndServiceForBindService",
				ClassParameter.from(ComponentName.class, component), ClassParameter.from(IBinder.class, binder));
	}

	/** The process that this JVM is. */
	static String process()
	{
		return currentProcess;
	}

	/**
	 * Makes this JVM that process from now on, as when the system starts another process of the
	 * device (e.g. a part's activity in its own process) whose hook then runs.
	 */
	public static void switchProcess(String processName)
	{
		currentProcess = processName;
		List<ActivityManager.RunningAppProcessInfo> processes = ReflectionHelpers.getStaticField(ShadowActivityManager.class, "processes");
		processes.add(0, new ActivityManager.RunningAppProcessInfo(processName, Process.myPid(), null));
	}

	/**
	 * Mounts that folder as the device's external storage: its primary storage volume, with the
	 * host's media store (stubs/media-provider) over its files. The device's storage has room.
	 */
	public static void mountStorage(Application app, File folder)
	{
		folder.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StorageManager storage = (StorageManager) app.getSystemService(Context.STORAGE_SERVICE);
		org.robolectric.Shadows.shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", folder, "Storage",
				Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
		Robolectric.setupContentProvider(MediaProvider.class, "media");
		// the device's storage, its data among it, has room (1 GiB free)
		ShadowStatFs.registerStats("/", 262144, 262144, 262144);
	}

	/**
	 * Creates each service that the program has asked to start, as the system would. A service of
	 * another process (the ScreenShare service in :remoteScreenShareService) is hosted in this run
	 * as the system would start that process: this JVM becomes that process while its part's hook
	 * runs and the service is created, then goes back to its own. Returns the last one created.
	 */
	public static Service startServices(Application app) throws Exception
	{
		Service service = null;
		Intent intent;
		while ((intent = org.robolectric.Shadows.shadowOf(app).getNextStartedService()) != null)
		{
			String className = intent.getComponent().getClassName();
			if (created.containsKey(className))
			{
				// a service that runs gets the new start
				service = created.get(className).withIntent(intent).startCommand(0, 1).get();
				continue;
			}
			String own = currentProcess;
			String process = find(className).process;
			if (!process.equals(own))
			{
				switchProcess(process);
				ServiceApplication.onCreate(app, ExConstants.SPRINGNET_SERVER_PACKAGENAME.equals(app.getPackageName()), BuildConfig.DEBUG);
			}
			ServiceController<Service> controller = ServiceController.of(services.get(className), intent).create();
			created.put(className, controller);
			service = controller.startCommand(0, 1).get();
			if (!process.equals(own))
			{
				switchProcess(own);
			}
		}
		return service;
	}
}
