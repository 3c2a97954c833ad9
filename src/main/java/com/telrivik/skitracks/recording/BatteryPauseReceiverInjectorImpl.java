/*
 * Fills a BatteryPauseReceiver's RecordingController from the app component. The builder must be
 * given a non-null component before build. inject then asks the component for the controller,
 * rejects a null result and writes the controller into the receiver's field.
 */
package com.telrivik.skitracks.recording;

import com.telrivik.skitracks.di.component.AppComponent;

import dagger.internal.Preconditions;

public final class BatteryPauseReceiverInjectorImpl implements BatteryPauseReceiver.BatteryPauseReceiverInjector {
  private AppComponent component;

  private BatteryPauseReceiverInjectorImpl(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.component = builder.component;
  }

  @Override
  public void inject(BatteryPauseReceiver receiver) {
    injectReceiver(receiver);
  }

  private BatteryPauseReceiver injectReceiver(BatteryPauseReceiver receiver) {
    // Throws NullPointerException with this message if the component hands back a null controller.
    BatteryPauseReceiver_MembersInjector.injectTrackingController(receiver, Preconditions.checkNotNull(component.getRecordingController(), "Cannot return null from a non-@Nullable component method"));
    return receiver;
  }

  public static final class Builder {
    private AppComponent component;

    private Builder() {
    }

    public Builder setComponent(AppComponent component) {
      // A null component fails here with NullPointerException, before build is reached.
      this.component = Preconditions.checkNotNull(component);
      return this;
    }

    public BatteryPauseReceiver.BatteryPauseReceiverInjector build() {
      if (component == null) {
        // Reached only when setComponent was never called on this builder.
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new BatteryPauseReceiverInjectorImpl(this);
    }
  }
}
