/*
 * Builds a DeviceManagementHelper from seven device use cases: Minix, Amazon, Sony, Philips, Qbic,
 * Geniatech and Tcl. The providers are stored at construction. Each get() resolves every one of
 * them and passes all seven to newInstance, which calls the helper's constructor. The helper
 * therefore always receives every use case, not just one chosen for the current device.
 */
package com.evbetia.player.app.devicemanagement.domain;

import dagger.internal.DaggerGenerated;
import dagger.internal.Factory;
import dagger.internal.QualifierMetadata;
import dagger.internal.ScopeMetadata;

import javax.inject.Provider;

/**
 * Empty scope and qualifier metadata mean the helper is unscoped and each use case is found purely
 * by its type, so a second binding of the same use case type would need a qualifier added on the
 * helper's constructor.
 */
@ScopeMetadata
@QualifierMetadata
@DaggerGenerated
public final class DeviceManagementHelper_Factory implements Factory<DeviceManagementHelper> {
  /**
   * Whether these providers yield shared or fresh use cases depends on each use case's own
   * binding; for example, the Minix provider may be backed by the module's Singleton method or by
   * the unscoped MinixDeviceUseCase_Factory.
   */
  private final Provider<MinixDeviceUseCase> minixDeviceUseCaseProvider;

  private final Provider<AmazonDeviceUseCase> amazonDeviceUseCaseProvider;

  private final Provider<SonyDeviceUseCase> sonyDeviceUseCaseProvider;

  private final Provider<PhilipsDeviceUseCase> philipsDeviceUseCaseProvider;

  private final Provider<QbicDeviceUseCase> qbicDeviceUseCaseProvider;

  private final Provider<GeniatechDeviceUseCase> geniatechDeviceUseCaseProvider;

  private final Provider<TclDeviceUseCase> tclDeviceUseCaseProvider;

  public DeviceManagementHelper_Factory(Provider<MinixDeviceUseCase> minixDeviceUseCaseProvider,
      Provider<AmazonDeviceUseCase> amazonDeviceUseCaseProvider,
      Provider<SonyDeviceUseCase> sonyDeviceUseCaseProvider,
      Provider<PhilipsDeviceUseCase> philipsDeviceUseCaseProvider,
      Provider<QbicDeviceUseCase> qbicDeviceUseCaseProvider,
      Provider<GeniatechDeviceUseCase> geniatechDeviceUseCaseProvider,
      Provider<TclDeviceUseCase> tclDeviceUseCaseProvider) {
    this.minixDeviceUseCaseProvider = minixDeviceUseCaseProvider;
    this.amazonDeviceUseCaseProvider = amazonDeviceUseCaseProvider;
    this.sonyDeviceUseCaseProvider = sonyDeviceUseCaseProvider;
    this.philipsDeviceUseCaseProvider = philipsDeviceUseCaseProvider;
    this.qbicDeviceUseCaseProvider = qbicDeviceUseCaseProvider;
    this.geniatechDeviceUseCaseProvider = geniatechDeviceUseCaseProvider;
    this.tclDeviceUseCaseProvider = tclDeviceUseCaseProvider;
  }

  @Override
  public DeviceManagementHelper get() {
    // All seven lookups run on every call, in the order Minix to Tcl, so an exception from any one
    // provider, such as a use case's module method returning null, prevents the helper from being
    // built at all.
    return newInstance(minixDeviceUseCaseProvider.get(), amazonDeviceUseCaseProvider.get(), sonyDeviceUseCaseProvider.get(), philipsDeviceUseCaseProvider.get(), qbicDeviceUseCaseProvider.get(), geniatechDeviceUseCaseProvider.get(), tclDeviceUseCaseProvider.get());
  }

  public static DeviceManagementHelper_Factory create(
      Provider<MinixDeviceUseCase> minixDeviceUseCaseProvider,
      Provider<AmazonDeviceUseCase> amazonDeviceUseCaseProvider,
      Provider<SonyDeviceUseCase> sonyDeviceUseCaseProvider,
      Provider<PhilipsDeviceUseCase> philipsDeviceUseCaseProvider,
      Provider<QbicDeviceUseCase> qbicDeviceUseCaseProvider,
      Provider<GeniatechDeviceUseCase> geniatechDeviceUseCaseProvider,
      Provider<TclDeviceUseCase> tclDeviceUseCaseProvider) {
    return new DeviceManagementHelper_Factory(minixDeviceUseCaseProvider, amazonDeviceUseCaseProvider, sonyDeviceUseCaseProvider, philipsDeviceUseCaseProvider, qbicDeviceUseCaseProvider, geniatechDeviceUseCaseProvider, tclDeviceUseCaseProvider);
  }

  /**
   * The parameter order is fixed by the helper's constructor; swapping two arguments of different
   * use case types would not compile, which keeps call sites from mixing them up.
   */
  public static DeviceManagementHelper newInstance(MinixDeviceUseCase minixDeviceUseCase,
      AmazonDeviceUseCase amazonDeviceUseCase, SonyDeviceUseCase sonyDeviceUseCase,
      PhilipsDeviceUseCase philipsDeviceUseCase, QbicDeviceUseCase qbicDeviceUseCase,
      GeniatechDeviceUseCase geniatechDeviceUseCase, TclDeviceUseCase tclDeviceUseCase) {
    // Each call creates a new helper, since nothing here caches it.
    return new DeviceManagementHelper(minixDeviceUseCase, amazonDeviceUseCase, sonyDeviceUseCase, philipsDeviceUseCase, qbicDeviceUseCase, geniatechDeviceUseCase, tclDeviceUseCase);
  }
}
