/*
 * Dagger factory that supplies a CoroutineScope by calling provideApplicationScope on the held
 * OnboardingModule. get() delegates to the static method, so both entry points reject a null scope
 * from the module.
 */
package com.evbetia.player.app.onboarding.di;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import kotlinx.coroutines.CoroutineScope;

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
public final class OnboardingModule_ProvideApplicationScopeFactory implements Factory<CoroutineScope> {
  private final OnboardingModule module;

  public OnboardingModule_ProvideApplicationScopeFactory(OnboardingModule module) {
    this.module = module;
  }

  @Override
  public CoroutineScope get() {
    return provideApplicationScope(module);
  }

  public static OnboardingModule_ProvideApplicationScopeFactory create(OnboardingModule module) {
    return new OnboardingModule_ProvideApplicationScopeFactory(module);
  }

  public static CoroutineScope provideApplicationScope(OnboardingModule instance) {
    // Throws NullPointerException if the module returns null. No scope is cached here; each get()
    // asks the module anew.
    return Preconditions.checkNotNullFromProvides(instance.provideApplicationScope());
  }
}
