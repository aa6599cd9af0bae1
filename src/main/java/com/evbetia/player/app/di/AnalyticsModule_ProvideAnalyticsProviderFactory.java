/*
 * Supplies the AnalyticsProvider binding through AnalyticsModule.provideAnalyticsProvider, which
 * receives a FirebaseAnalytics instance and a DeviceInfoProvider. Both come from providers stored
 * at construction, and get() resolves them in that order before the static helper calls the
 * module. The static helper can also be called without a factory, taking the module and both
 * arguments directly.
 */
package com.evbetia.player.app.di;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.evbetia.player.app.analytics.AnalyticsProvider;
import com.evbetia.player.app.analytics.DeviceInfoProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * The Singleton scope is metadata only. No instance is held in this class, so every get() reaches
 * the module method again and resolves both providers again.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AnalyticsModule_ProvideAnalyticsProviderFactory implements Factory<AnalyticsProvider> {
  private final AnalyticsModule module;

  private final Provider<FirebaseAnalytics> firebaseAnalyticsProvider;

  private final Provider<DeviceInfoProvider> deviceInfoProvider;

  public AnalyticsModule_ProvideAnalyticsProviderFactory(AnalyticsModule module,
      Provider<FirebaseAnalytics> firebaseAnalyticsProvider,
      Provider<DeviceInfoProvider> deviceInfoProvider) {
    this.module = module;
    this.firebaseAnalyticsProvider = firebaseAnalyticsProvider;
    this.deviceInfoProvider = deviceInfoProvider;
  }

  @Override
  public AnalyticsProvider get() {
    return provideAnalyticsProvider(module, firebaseAnalyticsProvider.get(), deviceInfoProvider.get());
  }

  public static AnalyticsModule_ProvideAnalyticsProviderFactory create(AnalyticsModule module,
      Provider<FirebaseAnalytics> firebaseAnalyticsProvider,
      Provider<DeviceInfoProvider> deviceInfoProvider) {
    return new AnalyticsModule_ProvideAnalyticsProviderFactory(module, firebaseAnalyticsProvider, deviceInfoProvider);
  }

  public static AnalyticsProvider provideAnalyticsProvider(AnalyticsModule instance,
      FirebaseAnalytics firebaseAnalytics, DeviceInfoProvider deviceInfoProvider) {
    // A null return from the module method makes checkNotNullFromProvides throw
    // NullPointerException instead of injecting null.
    return Preconditions.checkNotNullFromProvides(instance.provideAnalyticsProvider(firebaseAnalytics, deviceInfoProvider));
  }
}
