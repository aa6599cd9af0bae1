/*
 * Builds GeniatechDeviceUseCase instances by calling its constructor with six dependencies: an
 * application Context, a logger, a RootCommandRunner, a DevicePolicyManager, an AudioManager and a
 * coroutine dispatcher. The providers are captured at construction, and each get() reads them all
 * and forwards them to newInstance. This is a separate route from the module's
 * provideGeniatechDeviceUseCase, which takes the same six arguments but adds a null check and
 * Singleton metadata.
 */
package com.evbetia.player.app.devicemanagement.domain;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.media.AudioManager;

import com.evbetia.player.app.devicemanagement.data.RootCommandRunner;
import com.evbetia.player.app.log.ILogger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata
@QualifierMetadata({"dagger.hilt.android.qualifiers.ApplicationContext", "javax.inject.Named"})
@DaggerGenerated
public final class GeniatechDeviceUseCase_Factory implements Factory<GeniatechDeviceUseCase> {
  private final Provider<Context> contextProvider;

  private final Provider<ILogger> loggerProvider;

  private final Provider<RootCommandRunner> rootCommandRunnerProvider;

  private final Provider<DevicePolicyManager> devicePolicyManagerProvider;

  private final Provider<AudioManager> audioManagerProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public GeniatechDeviceUseCase_Factory(Provider<Context> contextProvider,
      Provider<ILogger> loggerProvider, Provider<RootCommandRunner> rootCommandRunnerProvider,
      Provider<DevicePolicyManager> devicePolicyManagerProvider,
      Provider<AudioManager> audioManagerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.loggerProvider = loggerProvider;
    this.rootCommandRunnerProvider = rootCommandRunnerProvider;
    this.devicePolicyManagerProvider = devicePolicyManagerProvider;
    this.audioManagerProvider = audioManagerProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public GeniatechDeviceUseCase get() {
    // Each call reads the six providers from context to ioDispatcher; a provider that was passed
    // in as null throws NullPointerException here.
    return newInstance(contextProvider.get(), loggerProvider.get(), rootCommandRunnerProvider.get(), devicePolicyManagerProvider.get(), audioManagerProvider.get(), ioDispatcherProvider.get());
  }

  public static GeniatechDeviceUseCase_Factory create(Provider<Context> contextProvider,
      Provider<ILogger> loggerProvider, Provider<RootCommandRunner> rootCommandRunnerProvider,
      Provider<DevicePolicyManager> devicePolicyManagerProvider,
      Provider<AudioManager> audioManagerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new GeniatechDeviceUseCase_Factory(contextProvider, loggerProvider, rootCommandRunnerProvider, devicePolicyManagerProvider, audioManagerProvider, ioDispatcherProvider);
  }

  public static GeniatechDeviceUseCase newInstance(Context context, ILogger logger,
      RootCommandRunner rootCommandRunner, DevicePolicyManager devicePolicyManager,
      AudioManager audioManager, CoroutineDispatcher ioDispatcher) {
    // The constructor cannot return null, so unlike the module route no Preconditions check is
    // applied.
    return new GeniatechDeviceUseCase(context, logger, rootCommandRunner, devicePolicyManager, audioManager, ioDispatcher);
  }
}
