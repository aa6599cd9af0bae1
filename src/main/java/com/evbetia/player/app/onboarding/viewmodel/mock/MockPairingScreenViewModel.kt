package com.evbetia.player.app.onboarding.viewmodel.mock

import com.evbetia.player.app.onboarding.viewmodel.PairingScreenViewModel

/** Pairing screen view model over the mock repository, for previews. */
class MockPairingScreenViewModel : PairingScreenViewModel(mockOnboardingRepository())
