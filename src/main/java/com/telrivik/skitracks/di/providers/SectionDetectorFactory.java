/*
 * Resolves the context and the recording lifecycle controller on each get and passes them to
 * AppModule.provideSectionDetector, which applies the lift/run distance and vertical thresholds.
 * The providers are only called inside get, so creating this factory resolves neither dependency.
 * Detectors from separate get calls are separate objects.
 */
package com.telrivik.skitracks.di.providers;

import android.content.Context;

import com.telrivik.skitracks.analysis.SectionDetector;
import com.telrivik.skitracks.recording.lifecycle.RecordingLifecycleController;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new lift/run SectionDetector on every get call.
 */
public final class SectionDetectorFactory implements Factory<SectionDetector> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<RecordingLifecycleController> lifecycleProvider;

  public SectionDetectorFactory(AppModule module, Provider<Context> contextProvider, Provider<RecordingLifecycleController> lifecycleProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.lifecycleProvider = lifecycleProvider;
  }

  @Override
  public SectionDetector get() {
    return module.provideSectionDetector(contextProvider.get(), lifecycleProvider.get());
  }

  public static SectionDetectorFactory create(AppModule module, Provider<Context> contextProvider, Provider<RecordingLifecycleController> lifecycleProvider) {
    return new SectionDetectorFactory(module, contextProvider, lifecycleProvider);
  }
}
