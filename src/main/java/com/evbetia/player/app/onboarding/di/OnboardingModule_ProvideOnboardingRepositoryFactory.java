/*
 * Dagger factory that assembles the OnboardingRepository. It holds the OnboardingModule and five
 * providers: the REST API, the WebSocket client, the preferences DataStore, the AnalyticsManager
 * and the AutoStartPermissionManager. get() resolves all five and passes them, in that order, to
 * the static provideOnboardingRepository. That method calls the module and rejects a null
 * repository.
 */
package com.evbetia.player.app.onboarding.di;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import com.evbetia.player.app.analytics.AnalyticsManager;
import com.evbetia.player.app.onboarding.repo.OnboardingRepository;
import com.evbetia.player.app.onboarding.repo.OnboardingWebSocketClient;
import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI;
import com.evbetia.player.util.permissions.AutoStartPermissionManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class OnboardingModule_ProvideOnboardingRepositoryFactory implements Factory<OnboardingRepository> {
  private final OnboardingModule module;

  // None of the five providers is touched until get() runs, so building the factory does not
  // create any dependency.
  private final Provider<OnboardingRestAPI> apiProvider;

  private final Provider<OnboardingWebSocketClient> socketClientProvider;

  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private final Provider<AnalyticsManager> analyticsManagerProvider;

  private final Provider<AutoStartPermissionManager> autoStartPermissionManagerProvider;

  public OnboardingModule_ProvideOnboardingRepositoryFactory(OnboardingModule module,
      Provider<OnboardingRestAPI> apiProvider,
      Provider<OnboardingWebSocketClient> socketClientProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<AnalyticsManager> analyticsManagerProvider,
      Provider<AutoStartPermissionManager> autoStartPermissionManagerProvider) {
    this.module = module;
    this.apiProvider = apiProvider;
    this.socketClientProvider = socketClientProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.analyticsManagerProvider = analyticsManagerProvider;
    this.autoStartPermissionManagerProvider = autoStartPermissionManagerProvider;
  }

  @Override
  public OnboardingRepository get() {
    // Java evaluates these arguments left to right, so the providers are resolved in field order.
    // If one of them throws, the later ones are not resolved and the module is never called.
    return provideOnboardingRepository(module, apiProvider.get(), socketClientProvider.get(), dataStoreProvider.get(), analyticsManagerProvider.get(), autoStartPermissionManagerProvider.get());
  }

  public static OnboardingModule_ProvideOnboardingRepositoryFactory create(OnboardingModule module,
      Provider<OnboardingRestAPI> apiProvider,
      Provider<OnboardingWebSocketClient> socketClientProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<AnalyticsManager> analyticsManagerProvider,
      Provider<AutoStartPermissionManager> autoStartPermissionManagerProvider) {
    return new OnboardingModule_ProvideOnboardingRepositoryFactory(module, apiProvider, socketClientProvider, dataStoreProvider, analyticsManagerProvider, autoStartPermissionManagerProvider);
  }

  // Can be called directly with ready-made dependencies, bypassing the providers; the argument
  // order must match the module method's parameters.
  public static OnboardingRepository provideOnboardingRepository(OnboardingModule instance,
      OnboardingRestAPI api, OnboardingWebSocketClient socketClient,
      DataStore<Preferences> dataStore, AnalyticsManager analyticsManager,
      AutoStartPermissionManager autoStartPermissionManager) {
    // Throws NullPointerException if the module returns null. The factory caches nothing, so each
    // get() builds the repository from freshly resolved dependencies unless the providers return
    // shared instances.
    return Preconditions.checkNotNullFromProvides(instance.provideOnboardingRepository(api, socketClient, dataStore, analyticsManager, autoStartPermissionManager));
  }
}
