/*
 * Plants a Timber tree that joins the lazily created logger with the injected crash reporter.
 */
package com.telrivik.skitracks;

/**
 * Implementation of the application class.
 */
public class SkiTracksApplication extends CoreApplication {

    @Override
    protected void initLogging() {
        timber.log.Timber.plant(new ReportingLogTree(getLogger(), crashReporter));
    }
}
