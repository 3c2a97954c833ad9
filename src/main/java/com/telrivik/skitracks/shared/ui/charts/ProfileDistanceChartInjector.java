/*
 * Fills a ProfileDistanceChart's settings field from an AppComponent. The Builder must receive a
 * component before build. Each inject call then fetches the SettingsManager from it and writes it
 * into the chart through the members injector.
 */
package com.telrivik.skitracks.shared.ui.charts;

import dagger.internal.Preconditions;
import com.telrivik.skitracks.di.component.AppComponent;
import com.telrivik.skitracks.settings.SettingsManager;

public final class ProfileDistanceChartInjector implements ProfileDistanceChart.ChartInjector {
  private AppComponent component;

  private ProfileDistanceChart injectChart(ProfileDistanceChart chart) {
    SettingsManager settingsManager = component.getSettingsManager();
    // A null from the component fails here with this message rather than leaving the chart's field
    // null.
    Preconditions.checkNotNull(settingsManager, "Cannot return null from a non-@Nullable component method");
    ProfileDistanceChartMembersInjector.injectSettings(chart, settingsManager);
    return chart;
  }

  private void initialize(final Builder builder) {
    this.component = builder.component;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public void inject(ProfileDistanceChart chart) {
    injectChart(chart);
  }

  public static final class Builder {
    private AppComponent component;

    private Builder() {
    }

    public Builder component(AppComponent component) {
      // Passing null fails at once, so build's null check only catches a builder whose component
      // was never set.
      this.component = Preconditions.checkNotNull((AppComponent) component);
      return this;
    }

    public ProfileDistanceChart.ChartInjector build() {
      if (component == null) {
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new ProfileDistanceChartInjector(this);
    }
  }

  private ProfileDistanceChartInjector(Builder builder) {
    initialize(builder);
  }
}
