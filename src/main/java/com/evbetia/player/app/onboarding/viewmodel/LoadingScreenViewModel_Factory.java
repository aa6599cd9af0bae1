/*
 * Builds LoadingScreenViewModel from an OnboardingRepository and a CoroutineDispatcher. create()
 * only wraps the two providers, so constructing the factory resolves nothing. get() resolves both
 * providers when it is called and passes them to newInstance, which calls the view model's
 * constructor.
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
public final class LoadingScreenViewModel_Factory implements Factory<LoadingScreenViewModel> {
  private final Provider<OnboardingRepository> repositoryProvider;

  /**
   * The dispatcher reaches the view model through its constructor, so replacing this provider
   * changes the dispatcher without editing the view model.
   */
  private final Provider<CoroutineDispatcher> dispatcherProvider;

  public LoadingScreenViewModel_Factory(Provider<OnboardingRepository> repositoryProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    this.repositoryProvider = repositoryProvider;
    this.dispatcherProvider = dispatcherProvider;
  }

  @Override
  public LoadingScreenViewModel get() {
    // Creates a new view model per call. Whether its repository is shared with other screens
    // depends entirely on repositoryProvider, since this factory keeps nothing.
    return newInstance(repositoryProvider.get(), dispatcherProvider.get());
  }

  public static LoadingScreenViewModel_Factory create(
      Provider<OnboardingRepository> repositoryProvider,
      Provider<CoroutineDispatcher> dispatcherProvider) {
    return new LoadingScreenViewModel_Factory(repositoryProvider, dispatcherProvider);
  }

  public static LoadingScreenViewModel newInstance(OnboardingRepository repository,
      CoroutineDispatcher dispatcher) {
    return new LoadingScreenViewModel(repository, dispatcher);
  }
}
