package com.evbetia.player.app.onboarding.data.types

enum class LoadingScreenStage {
    Splash,
    WaitingForContent
}
