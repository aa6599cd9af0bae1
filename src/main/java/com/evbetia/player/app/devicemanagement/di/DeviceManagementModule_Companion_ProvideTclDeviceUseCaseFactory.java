/*
 * Supplies a TclDeviceUseCase to Dagger from only an AudioManager and a CoroutineDispatcher, via
 * DeviceManagementModule.Companion.provideTclDeviceUseCase. get() reads both providers and calls
 * the static method, which rejects a null result; no Context, logger or root runner is involved.
 */
package com.evbetia.player.app.devicemanagement.di;

import android.media.AudioManager;

import com.evbetia.player.app.devicemanagement.domain.TclDeviceUseCase;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata("javax.inject.Named")
@DaggerGenerated
public final class DeviceManagementModule_Companion_ProvideTclDeviceUseCaseFactory implements Factory<TclDeviceUseCase> {
    private final Provider<AudioManager> audioManagerProvider;

    private final Provider<CoroutineDispatcher> ioDispatcherProvider;

    public DeviceManagementModule_Companion_ProvideTclDeviceUseCaseFactory(
            Provider<AudioManager> audioManagerProvider,
            Provider<CoroutineDispatcher> ioDispatcherProvider) {
        this.audioManagerProvider = audioManagerProvider;
        this.ioDispatcherProvider = ioDispatcherProvider;
    }

    @Override
    public TclDeviceUseCase get() {
        // audioManager is resolved before ioDispatcher on each call, and each call re-runs the
        // module method.
        return provideTclDeviceUseCase(audioManagerProvider.get(), ioDispatcherProvider.get());
    }

    public static DeviceManagementModule_Companion_ProvideTclDeviceUseCaseFactory create(
            Provider<AudioManager> audioManagerProvider,
            Provider<CoroutineDispatcher> ioDispatcherProvider) {
        return new DeviceManagementModule_Companion_ProvideTclDeviceUseCaseFactory(audioManagerProvider, ioDispatcherProvider);
    }

    public static TclDeviceUseCase provideTclDeviceUseCase(AudioManager audioManager,
            CoroutineDispatcher ioDispatcher) {
        // A null from the module method becomes a NullPointerException here.
        return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideTclDeviceUseCase(audioManager, ioDispatcher));
    }
}
