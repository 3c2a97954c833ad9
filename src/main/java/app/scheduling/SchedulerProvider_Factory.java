/*
 * Supplies SchedulerProvider instances to the dependency graph with no inputs, since
 * SchedulerProvider is built with its no-argument constructor.
 */
package app.scheduling;

import dagger.internal.Factory;

/**
 * Only the factory is a singleton; each get returns a new SchedulerProvider.
 */
public final class SchedulerProvider_Factory implements Factory<SchedulerProvider> {
  private static final SchedulerProvider_Factory INSTANCE = new SchedulerProvider_Factory();

  @Override
  public SchedulerProvider get() {
    return new SchedulerProvider();
  }

  public static SchedulerProvider_Factory create() {
    return INSTANCE;
  }
}
