/*
 * Builds AmazonDeviceUseCase instances by constructor injection from an application Context, an
 * AmazonDeviceServiceConnector, a logger and a coroutine dispatcher. create() or the constructor
 * stores the four providers, and each get() reads all four and passes them to newInstance, which
 * calls the constructor directly.
 */
package com.evbetia.player.app.devicemanagement.domain;

import android.content.Context;

import com.evbetia.player.app.devicemanagement.data.AmazonDeviceServiceConnector;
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
public final class AmazonDeviceUseCase_Factory implements Factory<AmazonDeviceUseCase> {
  private final Provider<Context> contextProvider;

  private final Provider<AmazonDeviceServiceConnector> serviceConnectorProvider;

  private final Provider<ILogger> loggerProvider;

  private final Provider<CoroutineDispatcher> ioDispatcherProvider;

  public AmazonDeviceUseCase_Factory(Provider<Context> contextProvider,
      Provider<AmazonDeviceServiceConnector> serviceConnectorProvider,
      Provider<ILogger> loggerProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    this.contextProvider = contextProvider;
    this.serviceConnectorProvider = serviceConnectorProvider;
    this.loggerProvider = loggerProvider;
    this.ioDispatcherProvider = ioDispatcherProvider;
  }

  @Override
  public AmazonDeviceUseCase get() {
    // Providers are read in constructor-parameter order on each call; a null provider field fails
    // here, not when it was stored.
    return newInstance(contextProvider.get(), serviceConnectorProvider.get(), loggerProvider.get(), ioDispatcherProvider.get());
  }

  public static AmazonDeviceUseCase_Factory create(Provider<Context> contextProvider,
      Provider<AmazonDeviceServiceConnector> serviceConnectorProvider,
      Provider<ILogger> loggerProvider, Provider<CoroutineDispatcher> ioDispatcherProvider) {
    return new AmazonDeviceUseCase_Factory(contextProvider, serviceConnectorProvider, loggerProvider, ioDispatcherProvider);
  }

  public static AmazonDeviceUseCase newInstance(Context context,
      AmazonDeviceServiceConnector serviceConnector, ILogger logger,
      CoroutineDispatcher ioDispatcher) {
    // No null check is needed because a constructor call cannot yield null.
    return new AmazonDeviceUseCase(context, serviceConnector, logger, ioDispatcher);
  }
}
