package com.obterio.godialincomingtracker;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Runs a test class as one of the two apps that load the plug-in: a class whose name starts with
 * Enterprise as the enterprise app (com.obterio.godialent), any other as the personal app
 * (com.obterio.godial), the manifest's package; IncomingCallExample as -Dapp says (enterprise or
 * personal, the default). pom.xml makes the resources of both.
 */
public class AppRunner extends RobolectricTestRunner {

    public AppRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Properties getBuildSystemApiProperties() {
        Class<?> test = getTestClass().getJavaClass();
        String app = test == IncomingCallExample.class ? System.getProperty("app", "personal")
                : test.getSimpleName().startsWith("Enterprise") ? "enterprise" : "personal";
        if (!"enterprise".equals(app)) {
            return super.getBuildSystemApiProperties();
        }
        Properties properties = new Properties();
        try (InputStream in = AppRunner.class.getResourceAsStream("/godialent/test_config.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }
}
