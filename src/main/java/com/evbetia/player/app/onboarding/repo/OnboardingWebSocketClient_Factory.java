/*
 * Creates OnboardingWebSocketClient through its own constructor, which needs an OkHttpClient, a
 * Gson and an externally supplied CoroutineScope. get() resolves the three providers on each call
 * and forwards them to newInstance, which only invokes the constructor. The scope metadata is
 * empty, so every get() yields a separate client. This gives the type a construction route besides
 * the module's provider method.
 */
package com.evbetia.player.app.onboarding.repo;

import com.google.gson.Gson;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class OnboardingWebSocketClient_Factory implements Factory<OnboardingWebSocketClient> {
  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Gson> gsonProvider;

  /**
   * Passed to the client's constructor as externalScope, so the scope is chosen by whoever binds
   * it.
   */
  private final Provider<CoroutineScope> externalScopeProvider;

  public OnboardingWebSocketClient_Factory(Provider<OkHttpClient> okHttpClientProvider,
      Provider<Gson> gsonProvider, Provider<CoroutineScope> externalScopeProvider) {
    this.okHttpClientProvider = okHttpClientProvider;
    this.gsonProvider = gsonProvider;
    this.externalScopeProvider = externalScopeProvider;
  }

  @Override
  public OnboardingWebSocketClient get() {
    // A fresh client with freshly resolved dependencies on every call.
    return newInstance(okHttpClientProvider.get(), gsonProvider.get(), externalScopeProvider.get());
  }

  public static OnboardingWebSocketClient_Factory create(
      Provider<OkHttpClient> okHttpClientProvider, Provider<Gson> gsonProvider,
      Provider<CoroutineScope> externalScopeProvider) {
    return new OnboardingWebSocketClient_Factory(okHttpClientProvider, gsonProvider, externalScopeProvider);
  }

  public static OnboardingWebSocketClient newInstance(OkHttpClient okHttpClient, Gson gson,
      CoroutineScope externalScope) {
    return new OnboardingWebSocketClient(okHttpClient, gson, externalScope);
  }
}
