/*
 * Shared slot for the config that AnalyticsBuilder.init publishes; it is null before init.
 */
package analytics;

import config.ConfigInitializer;

public class AnalyticsHolder {
    public static AnalyticsHolder instance = new AnalyticsHolder();
    public ConfigInitializer config = null;
}
