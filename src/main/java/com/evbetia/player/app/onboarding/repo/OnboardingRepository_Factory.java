/*
 * Builds OnboardingRepository for Dagger by calling the repository's constructor with its five
 * dependencies. There are two entry points. get() resolves every stored Provider at the moment a
 * repository is requested. The static newInstance takes objects that are already resolved, so
 * other wiring code can build the repository directly without providers. The scope metadata is
 * empty, and no instance is kept, so each request produces a separate repository.
 */
package com.evbetia.player.app.onboarding.repo;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import com.evbetia.player.app.analytics.AnalyticsManager;
import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI;
import com.evbetia.player.util.permissions.AutoStartPermissionManager;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class OnboardingRepository_Factory implements Factory<OnboardingRepository> {
  /**
   * Providers are stored unresolved. Their get() runs only when a repository is requested, so
   * building this factory creates none of the dependencies.
   */
  private final Provider<OnboardingRestAPI> restApiProvider;

  private final Provider<OnboardingWebSocketClient> webSocketClientProvider;

  private final Provider<DataStore<Preferences>> dataStoreProvider;

  private final Provider<AnalyticsManager> analyticsManagerProvider;

  private final Provider<AutoStartPermissionManager> autoStartPermissionManagerProvider;

  public OnboardingRepository_Factory(Provider<OnboardingRestAPI> restApiProvider,
      Provider<OnboardingWebSocketClient> webSocketClientProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<AnalyticsManager> analyticsManagerProvider,
      Provider<AutoStartPermissionManager> autoStartPermissionManagerProvider) {
    this.restApiProvider = restApiProvider;
    this.webSocketClientProvider = webSocketClientProvider;
    this.dataStoreProvider = dataStoreProvider;
    this.analyticsManagerProvider = analyticsManagerProvider;
    this.autoStartPermissionManagerProvider = autoStartPermissionManagerProvider;
  }

  @Override
  public OnboardingRepository get() {
    // Dependencies are fetched in the constructor's parameter order and handed straight to
    // newInstance. The WebSocket client and DataStore come from whatever bindings back those
    // providers, so whether repositories share them is decided there, not here.
    return newInstance(restApiProvider.get(), webSocketClientProvider.get(), dataStoreProvider.get(), analyticsManagerProvider.get(), autoStartPermissionManagerProvider.get());
  }

  public static OnboardingRepository_Factory create(
      Provider<OnboardingRestAPI> restApiProvider,
      Provider<OnboardingWebSocketClient> webSocketClientProvider,
      Provider<DataStore<Preferences>> dataStoreProvider,
      Provider<AnalyticsManager> analyticsManagerProvider,
      Provider<AutoStartPermissionManager> autoStartPermissionManagerProvider) {
    return new OnboardingRepository_Factory(restApiProvider, webSocketClientProvider, dataStoreProvider, analyticsManagerProvider, autoStartPermissionManagerProvider);
  }

  public static OnboardingRepository newInstance(OnboardingRestAPI restApi,
      OnboardingWebSocketClient webSocketClient, DataStore<Preferences> dataStore,
      AnalyticsManager analyticsManager, AutoStartPermissionManager autoStartPermissionManager) {
    // Argument order must match the OnboardingRepository constructor; changing that constructor's
    // parameters requires changing this call and both provider lists together.
    return new OnboardingRepository(restApi, webSocketClient, dataStore, analyticsManager, autoStartPermissionManager);
  }
}
