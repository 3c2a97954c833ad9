/*
 * Dagger factory for TrackRecorder that keeps two detector providers and calls each of them once
 * per get, so any scoping or caching comes from the providers, not from here.
 */
package com.telrivik.skitracks.recording;

import dagger.internal.Factory;

import javax.inject.Provider;

import com.telrivik.skitracks.analysis.SectionDetector;
import com.telrivik.skitracks.analysis.SkiSectionDetector;

/**
 * Builds a TrackRecorder from the two section detectors, taking fresh values from both providers
 * on every get call.
 */
public final class TrackRecorder_Factory implements Factory<TrackRecorder> {
  private final Provider<SectionDetector> settingsProvider;

  private final Provider<SkiSectionDetector> dataProvider;

  public TrackRecorder_Factory(Provider<SectionDetector> settingsProvider, Provider<SkiSectionDetector> dataProvider) {
    this.settingsProvider = settingsProvider;
    this.dataProvider = dataProvider;
  }

  @Override
  public TrackRecorder get() {
    // The argument order must match the TrackRecorder constructor: SectionDetector comes first,
    // then SkiSectionDetector.
    return new TrackRecorder(settingsProvider.get(), dataProvider.get());
  }

  /**
   * Static equivalent of the constructor, taking the providers in the same order in which get
   * passes their values.
   */
  public static TrackRecorder_Factory create(Provider<SectionDetector> settingsProvider, Provider<SkiSectionDetector> dataProvider) {
    return new TrackRecorder_Factory(settingsProvider, dataProvider);
  }
}
