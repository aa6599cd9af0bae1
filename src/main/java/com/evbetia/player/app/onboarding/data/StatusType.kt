package com.evbetia.player.app.onboarding.data

/** Pairing states of the onboarding backend, sent as their names. */
enum class StatusType {
    WAITING_FOR_LOGIN,
    ACCOUNT_SELECTED,
    WAITING_FOR_CONTENT_SELECTION,
    CONTENT_SELECTED,
    ERROR
}
