/*
 * Calls AppModule.provideSkiSectionDetector, which gives the detector the single ascent/descent
 * altitude threshold and the shared section-naming callback. The context and the lifecycle
 * controller are requested from their providers only inside get. Creating the factory therefore
 * resolves neither of them, and the module receives whatever the providers return at each call.
 */
package com.telrivik.skitracks.di.providers;

import android.content.Context;

import com.telrivik.skitracks.analysis.SkiSectionDetector;
import com.telrivik.skitracks.recording.lifecycle.RecordingLifecycleController;

import dagger.internal.Factory;
import javax.inject.Provider;

/**
 * Builds a new ascent/descent SkiSectionDetector on every get call.
 */
public final class SkiSectionDetectorFactory implements Factory<SkiSectionDetector> {
  private final AppModule module;

  private final Provider<Context> contextProvider;

  private final Provider<RecordingLifecycleController> lifecycleProvider;

  public SkiSectionDetectorFactory(AppModule module, Provider<Context> contextProvider, Provider<RecordingLifecycleController> lifecycleProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
    this.lifecycleProvider = lifecycleProvider;
  }

  @Override
  public SkiSectionDetector get() {
    return module.provideSkiSectionDetector(contextProvider.get(), lifecycleProvider.get());
  }

  public static SkiSectionDetectorFactory create(AppModule module, Provider<Context> contextProvider, Provider<RecordingLifecycleController> lifecycleProvider) {
    return new SkiSectionDetectorFactory(module, contextProvider, lifecycleProvider);
  }
}
