/*
 * Supplies the DeviceInfoProvider binding by calling AnalyticsModule.provideDeviceInfoProvider,
 * which takes no dependencies, so the module is the only state held.
 */
package com.evbetia.player.app.di;

import com.evbetia.player.app.analytics.DeviceInfoProvider;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AnalyticsModule_ProvideDeviceInfoProviderFactory implements Factory<DeviceInfoProvider> {
  private final AnalyticsModule module;

  public AnalyticsModule_ProvideDeviceInfoProviderFactory(AnalyticsModule module) {
    this.module = module;
  }

  @Override
  public DeviceInfoProvider get() {
    // Every call reaches the module method anew. This class stores no instance despite the
    // Singleton scope metadata.
    return provideDeviceInfoProvider(module);
  }

  public static AnalyticsModule_ProvideDeviceInfoProviderFactory create(AnalyticsModule module) {
    return new AnalyticsModule_ProvideDeviceInfoProviderFactory(module);
  }

  public static DeviceInfoProvider provideDeviceInfoProvider(AnalyticsModule instance) {
    // A null from the module method causes a NullPointerException here rather than a null binding.
    return Preconditions.checkNotNullFromProvides(instance.provideDeviceInfoProvider());
  }
}
