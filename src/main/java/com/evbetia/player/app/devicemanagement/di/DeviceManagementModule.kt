/*
 * Wires the device management graph into the singleton component. The logger, a named IO
 * dispatcher, the root command runner and the nullable audio and policy managers are shared and
 * fed into the per-model use cases built here. DeviceManagementHelper then receives all seven
 * model use cases. The Sony, Philips and Qbic use cases have no provider here and come from their
 * @Inject constructors.
 */
package com.evbetia.player.app.devicemanagement.di

import android.app.admin.DevicePolicyManager
import android.content.Context
import android.media.AudioManager
import com.evbetia.player.app.conf.AppContext
import com.evbetia.player.app.devicemanagement.data.AmazonDeviceServiceConnector
import com.evbetia.player.app.devicemanagement.data.AmazonDeviceServiceConnectorImpl
import com.evbetia.player.app.devicemanagement.data.DeviceManagementRepositoryImpl
import com.evbetia.player.app.devicemanagement.data.RootCommandRunner
import com.evbetia.player.app.devicemanagement.domain.AmazonDeviceUseCase
import com.evbetia.player.app.devicemanagement.domain.DeviceManagementHelper
import com.evbetia.player.app.devicemanagement.domain.GeniatechDeviceUseCase
import com.evbetia.player.app.devicemanagement.domain.MinixDeviceUseCase
import com.evbetia.player.app.devicemanagement.domain.PhilipsDeviceUseCase
import com.evbetia.player.app.devicemanagement.domain.QbicDeviceUseCase
import com.evbetia.player.app.devicemanagement.domain.SonyDeviceUseCase
import com.evbetia.player.app.devicemanagement.domain.TclDeviceUseCase
import com.evbetia.player.app.log.ILogger
import com.evbetia.player.app.service.devicemanagement.DeviceManagementRepository
import dagger.Binds
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

@Module
@InstallIn(SingletonComponent::class)
abstract class DeviceManagementModule {

    /**
     * Consumers of DeviceManagementRepository receive the single DeviceManagementRepositoryImpl
     * instance.
     */
    @Binds
    @Singleton
    abstract fun bindDeviceManagementRepository(impl: DeviceManagementRepositoryImpl): DeviceManagementRepository

    companion object {
        const val IO_DISPATCHER = "device_management_io"

        @Provides
        @Singleton
        fun provideLogger(): ILogger = AppContext.logger()

        @Provides
        @Singleton
        @Named(IO_DISPATCHER)
        fun provideIoDispatcher(): CoroutineDispatcher = Dispatchers.IO

        @Provides
        @Singleton
        fun provideAmazonDeviceServiceConnector(
            @ApplicationContext context: Context,
            logger: ILogger
        ): AmazonDeviceServiceConnector = AmazonDeviceServiceConnectorImpl(context, logger)

        @Provides
        @Singleton
        fun provideAmazonDeviceUseCase(
            @ApplicationContext context: Context,
            serviceConnector: AmazonDeviceServiceConnector,
            logger: ILogger,
            @Named(IO_DISPATCHER) ioDispatcher: CoroutineDispatcher
        ): AmazonDeviceUseCase = AmazonDeviceUseCase(context, serviceConnector, logger, ioDispatcher)

        /**
         * There is no scope, so getSystemService runs on each injection. The safe cast gives null
         * instead of throwing when the service is absent or of another type, so consumers must
         * handle null.
         */
        @Provides
        fun provideAudioManager(@ApplicationContext context: Context): AudioManager? =
            context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

        /**
         * This follows the same nullable pattern as the audio manager, for the device policy
         * service.
         */
        @Provides
        fun provideDevicePolicyManager(@ApplicationContext context: Context): DevicePolicyManager? =
            context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager

        /**
         * Arguments are passed by position, so their order must follow DeviceManagementHelper's
         * constructor parameters.
         */
        @Provides
        @Singleton
        fun provideDeviceManagementHelper(
            minixDeviceUseCase: MinixDeviceUseCase,
            amazonDeviceUseCase: AmazonDeviceUseCase,
            sonyDeviceUseCase: SonyDeviceUseCase,
            philipsDeviceUseCase: PhilipsDeviceUseCase,
            qbicDeviceUseCase: QbicDeviceUseCase,
            geniatechDeviceUseCase: GeniatechDeviceUseCase,
            tclDeviceUseCase: TclDeviceUseCase
        ): DeviceManagementHelper = DeviceManagementHelper(
            minixDeviceUseCase,
            amazonDeviceUseCase,
            sonyDeviceUseCase,
            philipsDeviceUseCase,
            qbicDeviceUseCase,
            geniatechDeviceUseCase,
            tclDeviceUseCase
        )

        /**
         * Geniatech gets the same shared helpers as Minix, minus the repository.
         */
        @Provides
        @Singleton
        fun provideGeniatechDeviceUseCase(
            @ApplicationContext context: Context,
            logger: ILogger,
            rootCommandRunner: RootCommandRunner,
            devicePolicyManager: DevicePolicyManager?,
            audioManager: AudioManager?,
            @Named(IO_DISPATCHER) ioDispatcher: CoroutineDispatcher
        ): GeniatechDeviceUseCase = GeniatechDeviceUseCase(
            context, logger, rootCommandRunner, devicePolicyManager, audioManager, ioDispatcher
        )

        /**
         * Unlike the other models, the Minix use case also receives the repository bound above.
         */
        @Provides
        @Singleton
        fun provideMinixDeviceUseCase(
            @ApplicationContext context: Context,
            repository: DeviceManagementRepository,
            logger: ILogger,
            rootCommandRunner: RootCommandRunner,
            devicePolicyManager: DevicePolicyManager?,
            audioManager: AudioManager?,
            @Named(IO_DISPATCHER) ioDispatcher: CoroutineDispatcher
        ): MinixDeviceUseCase = MinixDeviceUseCase(
            context, repository, logger, rootCommandRunner, devicePolicyManager, audioManager, ioDispatcher
        )

        /**
         * The TCL use case gets only the audio manager and the dispatcher.
         */
        @Provides
        @Singleton
        fun provideTclDeviceUseCase(
            audioManager: AudioManager?,
            @Named(IO_DISPATCHER) ioDispatcher: CoroutineDispatcher
        ): TclDeviceUseCase = TclDeviceUseCase(audioManager, ioDispatcher)
    }
}
