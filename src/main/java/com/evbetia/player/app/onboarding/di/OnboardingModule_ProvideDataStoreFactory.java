/*
 * Dagger factory for the preferences DataStore. get() takes a Context from its provider and passes
 * it, together with the held OnboardingModule, to provideDataStore. That method calls the module
 * and rejects a null result.
 */
package com.evbetia.player.app.onboarding.di;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * The QualifierMetadata below records that the Context dependency carries Hilt's
 * ApplicationContext qualifier, so contextProvider is bound to the application-qualified Context.
 */
@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("dagger.hilt.android.qualifiers.ApplicationContext")
@DaggerGenerated
@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class OnboardingModule_ProvideDataStoreFactory implements Factory<DataStore<Preferences>> {
  private final OnboardingModule module;

  private final Provider<Context> contextProvider;

  public OnboardingModule_ProvideDataStoreFactory(OnboardingModule module,
      Provider<Context> contextProvider) {
    this.module = module;
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStore<Preferences> get() {
    // The Context is fetched from the provider on every call, not captured when the factory is
    // built.
    return provideDataStore(module, contextProvider.get());
  }

  public static OnboardingModule_ProvideDataStoreFactory create(OnboardingModule module,
      Provider<Context> contextProvider) {
    return new OnboardingModule_ProvideDataStoreFactory(module, contextProvider);
  }

  public static DataStore<Preferences> provideDataStore(OnboardingModule instance,
      Context context) {
    // Throws NullPointerException if the module returns null; no DataStore is held by this
    // factory.
    return Preconditions.checkNotNullFromProvides(instance.provideDataStore(context));
  }
}
