/*
 * Dagger factory that supplies an HttpLoggingInterceptor by calling provideLoggingInterceptor on
 * the held OnboardingModule. get() delegates to the static method, so both reject a null
 * interceptor.
 */
package com.evbetia.player.app.onboarding.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import okhttp3.logging.HttpLoggingInterceptor;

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
public final class OnboardingModule_ProvideLoggingInterceptorFactory implements Factory<HttpLoggingInterceptor> {
  private final OnboardingModule module;

  public OnboardingModule_ProvideLoggingInterceptorFactory(OnboardingModule module) {
    this.module = module;
  }

  @Override
  public HttpLoggingInterceptor get() {
    return provideLoggingInterceptor(module);
  }

  public static OnboardingModule_ProvideLoggingInterceptorFactory create(OnboardingModule module) {
    return new OnboardingModule_ProvideLoggingInterceptorFactory(module);
  }

  public static HttpLoggingInterceptor provideLoggingInterceptor(OnboardingModule instance) {
    // Throws NullPointerException if the module returns null. The factory caches nothing, so
    // repeated get() calls reach the module each time.
    return Preconditions.checkNotNullFromProvides(instance.provideLoggingInterceptor());
  }
}
