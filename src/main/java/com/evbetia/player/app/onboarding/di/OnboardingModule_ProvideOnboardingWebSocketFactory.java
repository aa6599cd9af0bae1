/*
 * Supplies the OnboardingWebSocketClient binding that OnboardingModule declares to Dagger. When
 * get() is called, it pulls an OkHttpClient, a Gson and a CoroutineScope from their providers. It
 * then passes them, with the module instance, to the module's provideOnboardingWebSocket method. A
 * null result from that method becomes an exception instead of being returned.
 */
package com.evbetia.player.app.onboarding.di;

import com.google.gson.Gson;
import com.evbetia.player.app.onboarding.repo.OnboardingWebSocketClient;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

import okhttp3.OkHttpClient;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata
@DaggerGenerated
public final class OnboardingModule_ProvideOnboardingWebSocketFactory implements Factory<OnboardingWebSocketClient> {
  private final OnboardingModule module;

  private final Provider<OkHttpClient> okHttpClientProvider;

  private final Provider<Gson> gsonProvider;

  private final Provider<CoroutineScope> scopeProvider;

  public OnboardingModule_ProvideOnboardingWebSocketFactory(OnboardingModule module,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Gson> gsonProvider,
      Provider<CoroutineScope> scopeProvider) {
    this.module = module;
    this.okHttpClientProvider = okHttpClientProvider;
    this.gsonProvider = gsonProvider;
    this.scopeProvider = scopeProvider;
  }

  @Override
  public OnboardingWebSocketClient get() {
    // Each call resolves all three dependencies again and reruns the module method. Nothing is
    // cached here, so the Singleton scope recorded on the class has to be enforced by whatever
    // wraps this factory.
    return provideOnboardingWebSocket(module, okHttpClientProvider.get(), gsonProvider.get(), scopeProvider.get());
  }

  public static OnboardingModule_ProvideOnboardingWebSocketFactory create(OnboardingModule module,
      Provider<OkHttpClient> okHttpClientProvider, Provider<Gson> gsonProvider,
      Provider<CoroutineScope> scopeProvider) {
    return new OnboardingModule_ProvideOnboardingWebSocketFactory(module, okHttpClientProvider, gsonProvider, scopeProvider);
  }

  public static OnboardingWebSocketClient provideOnboardingWebSocket(OnboardingModule instance,
      OkHttpClient okHttpClient, Gson gson, CoroutineScope scope) {
    // checkNotNullFromProvides throws a NullPointerException if the module method returns null, so
    // injection sites never receive a null client.
    return Preconditions.checkNotNullFromProvides(instance.provideOnboardingWebSocket(okHttpClient, gson, scope));
  }
}
