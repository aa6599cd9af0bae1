/*
 * Supplies a MinixDeviceUseCase to Dagger through
 * DeviceManagementModule.Companion.provideMinixDeviceUseCase, using seven dependencies. It differs
 * from the Geniatech provider only by an extra DeviceManagementRepository, passed second. The
 * constructor or create() captures the providers. get() resolves each one at call time, in
 * declaration order, and passes them to the static provide method, which checks the module's
 * result for null. No instance is cached here, so the Singleton scope in the metadata depends on
 * the code that owns this factory.
 */
package com.evbetia.player.app.devicemanagement.di;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.media.AudioManager;

import com.evbetia.player.app.devicemanagement.data.RootCommandRunner;
import com.evbetia.player.app.devicemanagement.domain.MinixDeviceUseCase;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.service.devicemanagement.DeviceManagementRepository;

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
public final class DeviceManagementModule_Companion_ProvideMinixDeviceUseCaseFactory implements Factory<MinixDeviceUseCase> {
    private final Provider<Context> contextProvider;

    // This is the only dependency this provider has beyond those of the Geniatech one, and it sits
    // between context and logger in every parameter list here, so reordering parameters would
    // silently swap arguments only if types matched, which they do not.
    private final Provider<DeviceManagementRepository> repositoryProvider;

    private final Provider<ILogger> loggerProvider;

    private final Provider<RootCommandRunner> rootCommandRunnerProvider;

    private final Provider<DevicePolicyManager> devicePolicyManagerProvider;

    private final Provider<AudioManager> audioManagerProvider;

    private final Provider<CoroutineDispatcher> ioDispatcherProvider;

    // Assignments do no validation, so a missing provider only shows up as a NullPointerException
    // once get() dereferences it.
    public DeviceManagementModule_Companion_ProvideMinixDeviceUseCaseFactory(
            Provider<Context> contextProvider,
            Provider<DeviceManagementRepository> repositoryProvider,
            Provider<ILogger> loggerProvider,
            Provider<RootCommandRunner> rootCommandRunnerProvider,
            Provider<DevicePolicyManager> devicePolicyManagerProvider,
            Provider<AudioManager> audioManagerProvider,
            Provider<CoroutineDispatcher> ioDispatcherProvider) {
        this.contextProvider = contextProvider;
        this.repositoryProvider = repositoryProvider;
        this.loggerProvider = loggerProvider;
        this.rootCommandRunnerProvider = rootCommandRunnerProvider;
        this.devicePolicyManagerProvider = devicePolicyManagerProvider;
        this.audioManagerProvider = audioManagerProvider;
        this.ioDispatcherProvider = ioDispatcherProvider;
    }

    @Override
    public MinixDeviceUseCase get() {
        // Seven provider lookups happen on every call, from context through ioDispatcher, followed
        // by a fresh module call, so two calls can return two different use cases unless the
        // result is cached elsewhere.
        return provideMinixDeviceUseCase(contextProvider.get(), repositoryProvider.get(), loggerProvider.get(), rootCommandRunnerProvider.get(), devicePolicyManagerProvider.get(), audioManagerProvider.get(), ioDispatcherProvider.get());
    }

    public static DeviceManagementModule_Companion_ProvideMinixDeviceUseCaseFactory create(
            Provider<Context> contextProvider,
            Provider<DeviceManagementRepository> repositoryProvider,
            Provider<ILogger> loggerProvider,
            Provider<RootCommandRunner> rootCommandRunnerProvider,
            Provider<DevicePolicyManager> devicePolicyManagerProvider,
            Provider<AudioManager> audioManagerProvider,
            Provider<CoroutineDispatcher> ioDispatcherProvider) {
        return new DeviceManagementModule_Companion_ProvideMinixDeviceUseCaseFactory(contextProvider, repositoryProvider, loggerProvider, rootCommandRunnerProvider, devicePolicyManagerProvider, audioManagerProvider, ioDispatcherProvider);
    }

    // The static form lets a caller that already has the seven values skip providers entirely; the
    // argument order matches the constructor call in MinixDeviceUseCase_Factory.newInstance.
    public static MinixDeviceUseCase provideMinixDeviceUseCase(Context context,
            DeviceManagementRepository repository, ILogger logger,
            RootCommandRunner rootCommandRunner, DevicePolicyManager devicePolicyManager,
            AudioManager audioManager, CoroutineDispatcher ioDispatcher) {
        // A null returned by the module method is turned into a NullPointerException here instead
        // of being handed to consumers.
        return Preconditions.checkNotNullFromProvides(DeviceManagementModule.Companion.provideMinixDeviceUseCase(context, repository, logger, rootCommandRunner, devicePolicyManager, audioManager, ioDispatcher));
    }
}
