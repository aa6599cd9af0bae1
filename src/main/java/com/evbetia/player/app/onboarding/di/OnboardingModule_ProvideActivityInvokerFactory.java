/*
 * Dagger factory that supplies an ActivityInvoker by calling provideActivityInvoker on the held
 * OnboardingModule. get() and the static provideActivityInvoker follow the same path, so both
 * reject a null result from the module.
 */
package com.evbetia.player.app.onboarding.di;

import com.evbetia.player.util.ActivityInvoker;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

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
public final class OnboardingModule_ProvideActivityInvokerFactory implements Factory<ActivityInvoker> {
  private final OnboardingModule module;

  public OnboardingModule_ProvideActivityInvokerFactory(OnboardingModule module) {
    this.module = module;
  }

  @Override
  public ActivityInvoker get() {
    return provideActivityInvoker(module);
  }

  public static OnboardingModule_ProvideActivityInvokerFactory create(OnboardingModule module) {
    return new OnboardingModule_ProvideActivityInvokerFactory(module);
  }

  public static ActivityInvoker provideActivityInvoker(OnboardingModule instance) {
    // Throws NullPointerException if the module returns null. The factory keeps no instance, so
    // each get() calls the module again.
    return Preconditions.checkNotNullFromProvides(instance.provideActivityInvoker());
  }
}
