/*
 * Callbacks an onboarding screen uses to move forward, finish or go back.
 */
package com.evbetia.player.app.presentation.listener

interface IOnboardingListener {

    fun goToNextSlide()
    fun goFinish()
    fun goBack()
}
