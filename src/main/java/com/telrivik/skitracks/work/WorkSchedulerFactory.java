/*
 * The context provider is stored untouched and read only inside get, once for each new scheduler.
 */
package com.telrivik.skitracks.work;

import android.content.Context;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new WorkScheduler from the injected context on every get call.
 */
public final class WorkSchedulerFactory implements Factory<WorkScheduler> {
  private final Provider<Context> contextProvider;

  public WorkSchedulerFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public WorkScheduler get() {
    return new WorkScheduler(contextProvider.get());
  }

  /**
   * Static form of the constructor; the provider is not read here.
   */
  public static WorkSchedulerFactory create(Provider<Context> contextProvider) {
    return new WorkSchedulerFactory(contextProvider);
  }
}
