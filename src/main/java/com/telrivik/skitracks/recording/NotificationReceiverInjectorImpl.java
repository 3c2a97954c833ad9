/*
 * Builds an injector that sets a NotificationReceiver's trackingController from an AppComponent.
 * The call order is builder, setComponent with a non-null component, build, then inject. inject
 * may run on any number of receivers using the same component.
 */
package com.telrivik.skitracks.recording;

import com.telrivik.skitracks.di.component.AppComponent;

import dagger.internal.Preconditions;

public final class NotificationReceiverInjectorImpl implements NotificationReceiver.NotificationReceiverInjector {
  private AppComponent component;

  private NotificationReceiverInjectorImpl(Builder builder) {
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  private void initialize(final Builder builder) {
    this.component = builder.component;
  }

  @Override
  public void inject(NotificationReceiver receiver) {
    injectReceiver(receiver);
  }

  private NotificationReceiver injectReceiver(NotificationReceiver receiver) {
    // The component's controller is checked for null before it is stored, and a null fails with
    // this message.
    NotificationReceiver_MembersInjector.injectTrackingController(receiver, Preconditions.checkNotNull(component.getRecordingController(), "Cannot return null from a non-@Nullable component method"));
    return receiver;
  }

  public static final class Builder {
    private AppComponent component;

    private Builder() {
    }

    public Builder setComponent(AppComponent component) {
      // A null argument throws NullPointerException immediately.
      this.component = Preconditions.checkNotNull(component);
      return this;
    }

    public NotificationReceiver.NotificationReceiverInjector build() {
      if (component == null) {
        // Guards a builder whose setComponent call was skipped.
        throw new IllegalStateException(AppComponent.class.getCanonicalName() + " must be set");
      }
      return new NotificationReceiverInjectorImpl(this);
    }
  }
}
