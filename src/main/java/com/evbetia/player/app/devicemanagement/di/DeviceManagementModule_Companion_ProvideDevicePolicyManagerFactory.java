/*
 * Supplies a DevicePolicyManager from the application context by delegating to the module's
 * companion method. get reads the context provider on each call.
 */
package com.evbetia.player.app.devicemanagement.di;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * Records no scope, so every get calls the module method again.
 */
@ScopeMetadata
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class DeviceManagementModule_Companion_ProvideDevicePolicyManagerFactory implements Factory<DevicePolicyManager> {
  private final Provider<Context> contextProvider;

  public DeviceManagementModule_Companion_ProvideDevicePolicyManagerFactory(
      Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DevicePolicyManager get() {
    return provideDevicePolicyManager(contextProvider.get());
  }

  public static DeviceManagementModule_Companion_ProvideDevicePolicyManagerFactory create(
      Provider<Context> contextProvider) {
    return new DeviceManagementModule_Companion_ProvideDevicePolicyManagerFactory(contextProvider);
  }

  public static DevicePolicyManager provideDevicePolicyManager(Context context) {
    // The module result is returned without a null check, so a null from the module method reaches
    // callers of get unchanged.
    return DeviceManagementModule.Companion.provideDevicePolicyManager(context);
  }
}
