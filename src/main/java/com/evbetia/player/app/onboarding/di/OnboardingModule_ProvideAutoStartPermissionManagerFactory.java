/*
 * Dagger factory that builds an AutoStartPermissionManager from the held OnboardingModule and an
 * ActivityInvoker. get() pulls the invoker from its provider and hands both to the static
 * provideAutoStartPermissionManager. That method calls the module and rejects a null result.
 */
package com.evbetia.player.app.onboarding.di;

import com.evbetia.player.util.ActivityInvoker;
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
public final class OnboardingModule_ProvideAutoStartPermissionManagerFactory implements Factory<AutoStartPermissionManager> {
  private final OnboardingModule module;

  // Resolved only when get() runs, not when the factory is created. The invoker is therefore
  // fetched on each call, and the provider decides whether it is a new instance.
  private final Provider<ActivityInvoker> activityInvokerProvider;

  public OnboardingModule_ProvideAutoStartPermissionManagerFactory(OnboardingModule module,
      Provider<ActivityInvoker> activityInvokerProvider) {
    this.module = module;
    this.activityInvokerProvider = activityInvokerProvider;
  }

  @Override
  public AutoStartPermissionManager get() {
    return provideAutoStartPermissionManager(module, activityInvokerProvider.get());
  }

  public static OnboardingModule_ProvideAutoStartPermissionManagerFactory create(
      OnboardingModule module, Provider<ActivityInvoker> activityInvokerProvider) {
    return new OnboardingModule_ProvideAutoStartPermissionManagerFactory(module, activityInvokerProvider);
  }

  public static AutoStartPermissionManager provideAutoStartPermissionManager(
      OnboardingModule instance, ActivityInvoker activityInvoker) {
    // Throws NullPointerException if the module returns null; the factory stores neither the
    // invoker nor the manager.
    return Preconditions.checkNotNullFromProvides(instance.provideAutoStartPermissionManager(activityInvoker));
  }
}
