package com.evbetia.player.app.onboarding.viewmodel.mock

import com.evbetia.player.app.onboarding.viewmodel.LoadingScreenViewModel

/** Loading screen view model over the mock repository, for previews. */
class MockLoadingScreenViewModel : LoadingScreenViewModel(mockOnboardingRepository())
