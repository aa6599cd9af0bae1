/*
 * Builds MinixDeviceUseCase instances by direct constructor call with seven dependencies,
 * including a DeviceManagementRepository that the Geniatech use case does not take. create() or
 * the constructor stores the providers. Each get() resolves all seven in declaration order and
 * hands them to newInstance. The module's provideMinixDeviceUseCase offers a second route with the
 * same arguments, plus Singleton metadata and a null check.
 */
package com.evbetia.player.app.devicemanagement.domain;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.media.AudioManager;

import com.evbetia.player.app.devicemanagement.data.RootCommandRunner;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.service.devicemanagement.DeviceManagementRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata
@QualifierMetadata({"dagger.hilt.android.qualifiers.ApplicationContext", "javax.inject.Named"})
@DaggerGenerated
public final class MinixDeviceUseCase_Factory implements Factory<MinixDeviceUseCase> {
  private final Provider<Context> contextProvider;

  // The repository is passed second, between context and logger, here and in the module route
  // alike.
  private final Provider<DeviceManagementRepository> repositoryProvider;

  private final Provider<ILogger> loggerProvider;

  private final Provider<RootCommandRunner> rootCommandRunnerProvider;

  private final Provider<DevicePolicyManager> devicePolicyManagerProvider;

  private final Provider<AudioManager> audioManagerProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  // The constructor stores providers without checking them, so problems surface only on the first
  // get().
  public MinixDeviceUseCase_Factory(Provider<Context> contextProvider,
      Provider<DeviceManagementRepository> repositoryProvider, Provider<ILogger> loggerProvider,
      Provider<RootCommandRunner> rootCommandRunnerProvider,
      Provider<DevicePolicyManager> devicePolicyManagerProvider,
      Provider<AudioManager> audioManagerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.repositoryProvider = repositoryProvider;
    this.loggerProvider = loggerProvider;
    this.rootCommandRunnerProvider = rootCommandRunnerProvider;
    this.devicePolicyManagerProvider = devicePolicyManagerProvider;
    this.audioManagerProvider = audioManagerProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public MinixDeviceUseCase get() {
    // Every call performs seven provider lookups and one constructor call, so two calls give two
    // distinct use cases unless the caller keeps the first.
    return newInstance(contextProvider.get(), repositoryProvider.get(), loggerProvider.get(), rootCommandRunnerProvider.get(), devicePolicyManagerProvider.get(), audioManagerProvider.get(), ioDispatcherProvider.get());
  }

  public static MinixDeviceUseCase_Factory create(Provider<Context> contextProvider,
      Provider<DeviceManagementRepository> repositoryProvider, Provider<ILogger> loggerProvider,
      Provider<RootCommandRunner> rootCommandRunnerProvider,
      Provider<DevicePolicyManager> devicePolicyManagerProvider,
      Provider<AudioManager> audioManagerProvider,
      Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new MinixDeviceUseCase_Factory(contextProvider, repositoryProvider, loggerProvider, rootCommandRunnerProvider, devicePolicyManagerProvider, audioManagerProvider, ioDispatcherProvider);
  }

  // Being static, this lets code that already holds the seven values build a use case without
  // wrapping them in providers.
  public static MinixDeviceUseCase newInstance(Context context,
      DeviceManagementRepository repository, ILogger logger, RootCommandRunner rootCommandRunner,
      DevicePolicyManager devicePolicyManager, AudioManager audioManager,
      CoroutineDispatcher ioDispatcher) {
    // Constructor results are never null, so no Preconditions check is needed on this path.
    return new MinixDeviceUseCase(context, repository, logger, rootCommandRunner, devicePolicyManager, audioManager, ioDispatcher);
  }
}
