/*
 * Builds PairingScreenViewModel from an OnboardingRepository and a CoroutineDispatcher. create()
 * stores the providers without resolving them. get() resolves both each time and hands them to
 * newInstance, which calls the view model's constructor directly.
 */
package com.evbetia.player.app.onboarding.viewmodel;

import com.evbetia.player.app.onboarding.repo.OnboardingRepository;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class PairingScreenViewModel_Factory implements Factory<PairingScreenViewModel> {
  private final Provider<OnboardingRepository> repositoryProvider;

  /**
   * Handed to the view model's constructor beside the repository, so the dispatcher it uses is
   * decided by the binding behind this provider.
   */
  private final Provider<CoroutineDispatcher> dispatcherProvider;

  public PairingScreenViewModel_Factory(Provider<OnboardingRepository> repositoryProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    this.repositoryProvider = repositoryProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public PairingScreenViewModel get() {
    // Every call returns a distinct view model. A shared repository only arises if
    // repositoryProvider itself returns the same instance.
    return newInstance(repositoryProvider.get(), dispatcherProvider.get());
  }

  public static PairingScreenViewModel_Factory create(
      Provider<OnboardingRepository> repositoryProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    return new PairingScreenViewModel_Factory(repositoryProvider, dispatcherProvider);
  }

  public static PairingScreenViewModel newInstance(OnboardingRepository repository,
      CoroutineDispatcher dispatcher) {
    return new PairingScreenViewModel(repository, dispatcher);
  }
}
