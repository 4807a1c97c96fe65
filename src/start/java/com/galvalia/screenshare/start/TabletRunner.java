package com.galvalia.screenshare.start;

import java.util.Properties;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test on the tablet: the other install of this program (package
 * com.galvalia.screenshare.tablet, the client side), which the build packs from the same
 * resources with the manifest's package renamed (target/resources-tablet.ap_). Robolectric takes
 * the installed package from the resources it is given.
 */
public class TabletRunner extends RobolectricTestRunner
{
	public TabletRunner(Class<?> testClass) throws InitializationError
	{
		super(testClass);
	}

	@Override
	protected Properties getBuildSystemApiProperties()
	{
		Properties properties = super.getBuildSystemApiProperties();
		String apk = properties.getProperty("android_resource_apk");
		properties.setProperty("android_resource_apk", apk.replace("resources.ap_", "resources-tablet.ap_"));
		return properties;
	}
}
