package com.evbetia.player.app.onboarding.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.evbetia.player.app.analytics.AnalyticsManager
import com.evbetia.player.app.conf.AndroidAppContext
import com.evbetia.player.app.onboarding.ActivityInvokerHolder
import com.evbetia.player.app.onboarding.repo.OnboardingRepository
import com.evbetia.player.app.onboarding.repo.OnboardingWebSocketClient
import com.evbetia.player.app.onboarding.repo.api.OnboardingRestAPI
import com.evbetia.player.app.service.device.DevicePullingService
import com.evbetia.player.app.service.device.IDeviceRepository
import com.evbetia.player.util.ActivityInvoker
import com.evbetia.player.util.permissions.AutoStartPermissionManager
import com.google.gson.Gson
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.io.IOException
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
class OnboardingModule {

    @Provides
    @Singleton
    fun provideActivityInvoker(): ActivityInvoker = ActivityInvokerHolder

    @Provides
    @Singleton
    fun provideApplicationScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Provides
    @Singleton
    fun provideAutoStartPermissionManager(activityInvoker: ActivityInvoker): AutoStartPermissionManager {
        val appContext = AndroidAppContext.getInstance()
        // A request asks through the activity on screen (its dialog, the settings screen's
        // launcher), which changes over the process's life: each request goes through a manager
        // built on it, and its result is handed on.
        return object : AutoStartPermissionManager(appContext.context, appContext, activityInvoker) {
            private val result = MutableStateFlow<Boolean?>(null)
            override val permissionResult: StateFlow<Boolean?> = result

            override fun requestSystemAutoStartPermission() {
                val onScreen = AutoStartPermissionManager(ActivityInvokerHolder.activity ?: appContext.context, appContext, activityInvoker)
                CoroutineScope(Dispatchers.Main.immediate).launch { result.value = onScreen.permissionResult.filterNotNull().first() }
                onScreen.requestSystemAutoStartPermission()
            }

            override fun resetPermissionResult() {
                result.value = null
            }
        }
    }

    @Provides
    @Singleton
    fun provideCoroutineDispatcher(): CoroutineDispatcher = Dispatchers.Main

    @Provides
    @Singleton
    fun provideDataStore(@ApplicationContext context: Context): DataStore<Preferences> =
        PreferenceDataStoreFactory.create(produceFile = { context.preferencesDataStoreFile(DATA_STORE_NAME) })

    @Provides
    @Singleton
    fun provideDevicePullingService(deviceRepository: IDeviceRepository): DevicePullingService =
        DevicePullingService(deviceRepository)

    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    @Provides
    @Singleton
    fun provideLoggingInterceptor(): HttpLoggingInterceptor =
        HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BASIC }

    @Provides
    @Singleton
    fun provideOkHttpClient(loggingInterceptor: HttpLoggingInterceptor): OkHttpClient =
        OkHttpClient.Builder()
            .addInterceptor(loggingInterceptor)
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()

    @Provides
    @Singleton
    fun provideOnboardingAPI(retrofit: Retrofit): OnboardingRestAPI =
        retrofit.create(OnboardingRestAPI::class.java)

    @Provides
    @Singleton
    fun provideOnboardingRepository(
        api: OnboardingRestAPI,
        socketClient: OnboardingWebSocketClient,
        dataStore: DataStore<Preferences>,
        analyticsManager: AnalyticsManager,
        autoStartPermissionManager: AutoStartPermissionManager
    ): OnboardingRepository =
        OnboardingRepository(api, socketClient, dataStore, analyticsManager, autoStartPermissionManager)

    @Provides
    @Singleton
    fun provideOnboardingWebSocket(okHttpClient: OkHttpClient, gson: Gson, scope: CoroutineScope): OnboardingWebSocketClient =
        OnboardingWebSocketClient(okHttpClient, gson, scope)

    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient): Retrofit {
        // The onboarding server follows the current environment profile, which the pairing
        // status can change at run time, so each request is pointed at it when it is sent.
        val client = okHttpClient.newBuilder()
            .addInterceptor { chain ->
                val request = chain.request()
                val serverUrl = AndroidAppContext.getInstance().onboardingServerUrl?.toHttpUrlOrNull()
                    ?: throw IOException("onboarding server URL is not set")
                val url = request.url.newBuilder()
                    .scheme(serverUrl.scheme)
                    .host(serverUrl.host)
                    .port(serverUrl.port)
                    .encodedPath(serverUrl.encodedPath.trimEnd('/') + request.url.encodedPath)
                    .build()
                chain.proceed(request.newBuilder().url(url).build())
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(PLACEHOLDER_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private companion object {
        const val DATA_STORE_NAME = "onboarding"
        /** Replaced by the onboarding server URL when a request is sent (see provideRetrofit). */
        const val PLACEHOLDER_BASE_URL = "https://onboarding.invalid/"
        const val TIMEOUT_SECONDS = 30L
    }
}
