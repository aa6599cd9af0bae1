/*
 * Supplies a GeniatechDeviceUseCase to Dagger by routing its six dependencies through
 * DeviceManagementModule.Companion.provideGeniatechDeviceUseCase. The constructor or create() only
 * stores the six providers. Each get() then pulls a value from every provider in parameter order
 * and hands the set to the static provide method, which refuses a null result. The factory keeps
 * no instance between calls, so the Singleton scope named in its metadata must be enforced by
 * whatever holds this factory.
 */
package com.evbetia.player.app.devicemanagement.di;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.media.AudioManager;

import com.evbetia.player.app.devicemanagement.data.RootCommandRunner;
import com.evbetia.player.app.devicemanagement.domain.GeniatechDeviceUseCase;
import com.evbetia.player.app.log.ILogger;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@ScopeMetadata("javax.inject.Singleton")
@QualifierMetadata({
        "dagger.hilt.android.qualifiers.ApplicationContext",
        "javax.inject.Named"
})
@DaggerGenerated
public final class DeviceManagementModule_Companion_ProvideGeniatechDeviceUseCaseFactory implements Factory<GeniatechDeviceUseCase> {
    // None of these providers is read until get() runs, so a null provider passed in here fails
    // with NullPointerException on the first get(), not at construction.
    private final Provider<Context> contextProvider;

    private final Provider<ILogger> loggerProvider;

    private final Provider<RootCommandRunner> rootCommandRunnerProvider;

    private final Provider<DevicePolicyManager> devicePolicyManagerProvider;

    private final Provider<AudioManager> audioManagerProvider;

    private final Provider<CoroutineDispatcher> ioDispatcherProvider;

    public DeviceManagementModule_Companion_ProvideGeniatechDeviceUseCaseFactory(
            Provider<Context> contextProvider, Provider<ILogger> loggerProvider,
            Provider<RootCommandRunner> rootCommandRunnerProvider,
            Provider<DevicePolicyManager> devicePolicyManagerProvider,
            Provider<AudioManager> audioManagerProvider,
            Provider<CoroutineDispatcher> ioDispatcherProvider) {
        this.contextProvider = contextProvider;
        this.loggerProvider = loggerProvider;
        this.rootCommandRunnerProvider = rootCommandRunnerProvider;
        this.devicePolicyManagerProvider = devicePolicyManagerProvider;
        this.audioManagerProvider = audioManagerProvider;
        this.ioDispatcherProvider = ioDispatcherProvider;
    }

    @Override
    public GeniatechDeviceUseCase get() {
        // Each call asks every provider again, left to right from context to ioDispatcher, and
        // calls the module method again; repeated calls yield one shared use case only if the
        // caller caches the result.
        return provideGeniatechDeviceUseCase(contextProvider.get(), loggerProvider.get(), rootCommandRunnerProvider.get(), devicePolicyManagerProvider.get(), audioManagerProvider.get(), ioDispatcherProvider.get());
    }

    public static DeviceManagementModule_Companion_ProvideGeniatechDeviceUseCaseFactory create(
            Provider<Context> contextProvider, Provider<ILogger> loggerProvider,
            Provider<RootCommandRunner> rootCommandRunnerProvider,
            Provider<DevicePolicyManager> devicePolicyManagerProvider,
            Provider<AudioManager> audioManagerProvider,
            Provider<CoroutineDispatcher> ioDispatcherProvider) {
        return new DeviceManagementModule_Companion_ProvideGeniatechDeviceUseCaseFactory(contextProvider, loggerProvider, rootCommandRunnerProvider, devicePolicyManagerProvider, audioManagerProvider, ioDispatcherProvider);
    }

    // Being static, this lets a caller that already holds the six instances build the use case
    // without providers; the arguments match, in order, those GeniatechDeviceUseCase_Factory
    // passes to the constructor.
    public static GeniatechDeviceUseCase provideGeniatechDeviceUseCase(Context context,
            ILogger logger, RootCommandRunner rootCommandRunner,
            DevicePolicyManager devicePolicyManager, AudioManager audioManager,
            CoroutineDispatcher ioDispatcher) {
        // checkNotNullFromProvides throws NullPointerException if the module method returns null,
        // so a null never reaches code that depends on GeniatechDeviceUseCase.
        return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideGeniatechDeviceUseCase(context, logger, rootCommandRunner, devicePolicyManager, audioManager, ioDispatcher));
    }
}
