/*
 * Exposes device-management operations (status queries, reboot and reset, display and volume
 * control, screenshots, Wi-Fi and cache actions) across Android Binder process boundaries. A
 * caller turns an IBinder into this interface with Stub.asInterface, getting either the local
 * implementation or a Proxy. Each Proxy method writes the interface token and its arguments into a
 * Parcel, sends it under a fixed transaction code, and reads back an exception header and a
 * result. On the serving side, Stub.onTransact reads the same fields in the same order, calls the
 * abstract method, and writes the reply. The Proxy and the Stub share the transaction numbering,
 * the DESCRIPTOR token and the _Parcel null-marker encoding, so a change to any of them must be
 * made on both sides.
 */
package com.amazon.ads.ema.api;

/**
 * AIDL interface for Device Management APIs
 */
public interface IDeviceManagement extends android.os.IInterface {
  /**
   * Local-side IPC implementation stub class.
   */
  public static abstract class Stub extends android.os.Binder implements com.amazon.ads.ema.api.IDeviceManagement
  {
    /** Construct the stub and attach it to the interface. */
    public Stub()
    {
      // Registering this object under DESCRIPTOR makes queryLocalInterface(DESCRIPTOR) on this
      // binder return the object itself. asInterface depends on that to hand same-process callers
      // the implementation directly; without this call they would get a Proxy and every call would
      // be parceled.
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.amazon.ads.ema.api.IDeviceManagement interface,
     * generating a proxy if needed.
     */
    public static com.amazon.ads.ema.api.IDeviceManagement asInterface(android.os.IBinder obj)
    {
      // A null binder yields a null interface rather than a Proxy around null, so callers must
      // check the result before use.
      if ((obj==null)) {
        return null;
      }
      // queryLocalInterface returns non-null only when the binder lives in this process and was
      // attached under the same descriptor; the instanceof test guards against an object
      // registered under that name that does not implement this interface.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.amazon.ads.ema.api.IDeviceManagement))) {
        return ((com.amazon.ads.ema.api.IDeviceManagement)iin);
      }
      // The binder belongs to another process (or gave no local match), so each call on the
      // returned Proxy is marshalled and sent through transact.
      return new com.amazon.ads.ema.api.IDeviceManagement.Stub.Proxy(obj);
    }
    @Override public android.os.IBinder asBinder()
    {
      // A Stub is its own binder, so the object handed to other processes is this instance.
      return this;
    }
    /**
     * Dispatches an incoming call by its code: reads the arguments from data in the order the
     * matching Proxy method wrote them, calls the abstract method on this object, and writes a
     * no-exception header followed by the result into reply.
     */
    @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      java.lang.String descriptor = DESCRIPTOR;
      // Only user call codes carry the interface token that Proxy methods write first;
      // enforceInterface consumes it and rejects a parcel whose token does not match DESCRIPTOR.
      // System codes such as INTERFACE_TRANSACTION lie outside this range and carry no token, so
      // they skip the check.
      if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
        data.enforceInterface(descriptor);
      }
      switch (code)
      {
        // Answers a descriptor query with the interface name and returns at once, before the
        // common return at the end of the method.
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(descriptor);
          return true;
        }
        // Every object-returning case follows this shape: call the method, write the no-exception
        // header, then write the result as a presence int (1 or 0) plus its fields. A null
        // DeviceInfo therefore reaches the caller as the int 0 and comes back as null.
        case TRANSACTION_getDeviceInfo:
        {
          com.amazon.ads.ema.api.model.DeviceInfo _result = this.getDeviceInfo();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getSystemResources:
        {
          com.amazon.ads.ema.api.model.SystemResources _result = this.getSystemResources();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getNetworkStatus:
        {
          com.amazon.ads.ema.api.model.NetworkStatus _result = this.getNetworkStatus();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getHdmiStatus:
        {
          com.amazon.ads.ema.api.model.HdmiStatus _result = this.getHdmiStatus();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_refreshHdmiStatus:
        {
          com.amazon.ads.ema.api.model.ApiResponse _result = this.refreshHdmiStatus();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_rebootDevice:
        {
          // The delay is passed to rebootDevice exactly as received; no range or sign check
          // happens at this layer.
          int _arg0 = data.readInt();
          com.amazon.ads.ema.api.model.ApiResponse _result = this.rebootDevice(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_factoryResetDevice:
        {
          boolean _arg0;
          // Booleans travel as ints, and any non-zero value counts as true, so 1 and also 2 or -1
          // decode to true and only 0 decodes to false.
          _arg0 = (0!=data.readInt());
          com.amazon.ads.ema.api.model.ApiResponse _result = this.factoryResetDevice(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_wakeScreen:
        {
          com.amazon.ads.ema.api.model.ApiResponse _result = this.wakeScreen();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_toggleDisplayPower:
        {
          com.amazon.ads.ema.api.model.ApiResponse _result = this.toggleDisplayPower();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setDisplayPower:
        {
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          com.amazon.ads.ema.api.model.ApiResponse _result = this.setDisplayPower(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_adjustVolume:
        {
          boolean _arg0;
          _arg0 = (0!=data.readInt());
          com.amazon.ads.ema.api.model.ApiResponse _result = this.adjustVolume(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_toggleMute:
        {
          com.amazon.ads.ema.api.model.ApiResponse _result = this.toggleMute();
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_setVolumeLevel:
        {
          // The level is passed through unchecked; any bounds on it are up to the
          // rebootDevice-style implementation of setVolumeLevel.
          int _arg0 = data.readInt();
          com.amazon.ads.ema.api.model.ApiResponse _result = this.setVolumeLevel(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_captureScreen:
        {
          // The format string is read before the quality int because captureScreen in the Proxy
          // writes them in that order; swapping either side would read the string's bytes as the
          // int.
          java.lang.String _arg0;
          _arg0 = data.readString();
          int _arg1;
          _arg1 = data.readInt();
          com.amazon.ads.ema.api.model.ScreenshotResult _result = this.captureScreen(_arg0, _arg1);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_configureWifi:
        {
          com.amazon.ads.ema.api.model.WifiConfig _arg0;
          // A null WifiConfig from the caller arrives as the marker 0, so configureWifi can
          // receive null here and must handle it.
          _arg0 = _Parcel.readTypedObject(data, com.amazon.ads.ema.api.model.WifiConfig.CREATOR);
          com.amazon.ads.ema.api.model.ApiResponse _result = this.configureWifi(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_clearCache:
        {
          com.amazon.ads.ema.api.model.CacheClearOptions _arg0;
          // As with the Wi-Fi config, a null options object from the caller is delivered as null
          // rather than as a default CacheClearOptions.
          _arg0 = _Parcel.readTypedObject(data, com.amazon.ads.ema.api.model.CacheClearOptions.CREATOR);
          com.amazon.ads.ema.api.model.CacheClearResult _result = this.clearCache(_arg0);
          reply.writeNoException();
          _Parcel.writeTypedObject(reply, _result, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          break;
        }
        case TRANSACTION_getApiVersion:
        {
          // A String result is written straight with writeString and carries no presence int,
          // unlike the Parcelable results in the other cases.
          java.lang.String _result = this.getApiVersion();
          reply.writeNoException();
          reply.writeString(_result);
          break;
        }
        case TRANSACTION_isFeatureSupported:
        {
          java.lang.String _arg0;
          _arg0 = data.readString();
          boolean _result = this.isFeatureSupported(_arg0);
          reply.writeNoException();
          // The boolean is encoded as 1 or 0 so that the Proxy's non-zero test recovers it.
          reply.writeInt(((_result)?(1):(0)));
          break;
        }
        default:
        {
          // Codes outside the 18 defined here, including ones above the last TRANSACTION_ value,
          // are left to android.os.Binder's own handling.
          return super.onTransact(code, data, reply, flags);
        }
      }
      // Returning true tells the Binder layer the call was handled and that reply holds a valid
      // answer for the caller.
      return true;
    }
    /**
     * Client-side implementation that turns each interface call into one synchronous transaction
     * on the remote binder and decodes the reply.
     */
    public static class Proxy implements com.amazon.ads.ema.api.IDeviceManagement
    {
      /**
       * The remote binder that every transaction goes to; it is set once by the constructor and
       * returned unchanged by asBinder.
       */
      public android.os.IBinder mRemote;
      public Proxy(android.os.IBinder remote)
      {
        mRemote = remote;
      }
      @Override public android.os.IBinder asBinder()
      {
        return mRemote;
      }
      /**
       * Gives the same token that each method writes first into its request, so it always matches
       * what onTransact enforces.
       */
      public java.lang.String getInterfaceDescriptor()
      {
        return DESCRIPTOR;
      }
      /**
           * Get device information
           */
      @Override public com.amazon.ads.ema.api.model.DeviceInfo getDeviceInfo() throws android.os.RemoteException
      {
        // Request and reply parcels come from Parcel's pool and are returned in the finally block,
        // so one pair is used per call and never kept.
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.DeviceInfo _result;
        try {
          // The interface token must be written before any argument, because onTransact checks it
          // before reading anything else.
          _data.writeInterfaceToken(DESCRIPTOR);
          // Flags 0 make this a two-way call: transact blocks until the remote side has filled
          // _reply.
          mRemote.transact(Stub.TRANSACTION_getDeviceInfo, _data, _reply, 0);
          // readException consumes the reply header and rethrows an exception reported by the
          // remote side, so the result is read only after a successful call.
          _reply.readException();
          // The presence int decides the result: 0 gives null, anything else builds a DeviceInfo
          // from the following fields through its CREATOR.
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.DeviceInfo.CREATOR);
        }
        finally {
          // Recycling in finally returns both parcels to the pool even when transact or
          // readException throws, with _result left unassigned in that path.
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Get system resources
           */
      @Override public com.amazon.ads.ema.api.model.SystemResources getSystemResources() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.SystemResources _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getSystemResources, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.SystemResources.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Get network status
           */
      @Override public com.amazon.ads.ema.api.model.NetworkStatus getNetworkStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.NetworkStatus _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getNetworkStatus, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.NetworkStatus.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Get HDMI connection status
           */
      @Override public com.amazon.ads.ema.api.model.HdmiStatus getHdmiStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.HdmiStatus _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getHdmiStatus, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.HdmiStatus.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Force refresh HDMI status
           */
      @Override public com.amazon.ads.ema.api.model.ApiResponse refreshHdmiStatus() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_refreshHdmiStatus, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Reboot device with optional delay
           */
      @Override public com.amazon.ads.ema.api.model.ApiResponse rebootDevice(int delaySeconds) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The delay is written as a raw int; the Stub reads exactly one int back for this code.
          _data.writeInt(delaySeconds);
          mRemote.transact(Stub.TRANSACTION_rebootDevice, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Factory reset the device
           */
      @Override public com.amazon.ads.ema.api.model.ApiResponse factoryResetDevice(boolean wipeExternalStorage) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // true is sent as 1 and false as 0, matching the non-zero test in onTransact.
          _data.writeInt(((wipeExternalStorage)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_factoryResetDevice, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Wake device screen
           */
      @Override public com.amazon.ads.ema.api.model.ApiResponse wakeScreen() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_wakeScreen, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Toggle display power
           */
      @Override public com.amazon.ads.ema.api.model.ApiResponse toggleDisplayPower() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_toggleDisplayPower, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Set display power state
           */
      @Override public com.amazon.ads.ema.api.model.ApiResponse setDisplayPower(boolean powerOn) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Same int encoding as the other boolean arguments: powerOn true becomes 1.
          _data.writeInt(((powerOn)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_setDisplayPower, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Adjust volume up or down
           */
      @Override public com.amazon.ads.ema.api.model.ApiResponse adjustVolume(boolean volumeUp) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // volumeUp true is sent as 1 and false as 0, so a single call moves the volume in one of
          // two directions.
          _data.writeInt(((volumeUp)?(1):(0)));
          mRemote.transact(Stub.TRANSACTION_adjustVolume, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Toggle mute state
           */
      @Override public com.amazon.ads.ema.api.model.ApiResponse toggleMute() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_toggleMute, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Set volume to specific level
           */
      @Override public com.amazon.ads.ema.api.model.ApiResponse setVolumeLevel(int level) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The level is sent unchanged; for example setVolumeLevel(7) puts the int 7 right after
          // the token.
          _data.writeInt(level);
          mRemote.transact(Stub.TRANSACTION_setVolumeLevel, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Take screenshot
           */
      @Override public com.amazon.ads.ema.api.model.ScreenshotResult captureScreen(java.lang.String format, int quality) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ScreenshotResult _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // format must precede quality, the order in which the Stub reads them; a null format is
          // passed through by writeString.
          _data.writeString(format);
          _data.writeInt(quality);
          mRemote.transact(Stub.TRANSACTION_captureScreen, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ScreenshotResult.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Configure WiFi network
           */
      @Override public com.amazon.ads.ema.api.model.ApiResponse configureWifi(com.amazon.ads.ema.api.model.WifiConfig config) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.ApiResponse _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Arguments are written with flags 0, while the Stub writes results with
          // PARCELABLE_WRITE_RETURN_VALUE; a null config is sent as the single int 0.
          _Parcel.writeTypedObject(_data, config, 0);
          mRemote.transact(Stub.TRANSACTION_configureWifi, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.ApiResponse.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Clear cache
           */
      @Override public com.amazon.ads.ema.api.model.CacheClearResult clearCache(com.amazon.ads.ema.api.model.CacheClearOptions options) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        com.amazon.ads.ema.api.model.CacheClearResult _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null options object is sent as the marker 0 and reaches clearCache on the serving
          // side as null.
          _Parcel.writeTypedObject(_data, options, 0);
          mRemote.transact(Stub.TRANSACTION_clearCache, _data, _reply, 0);
          _reply.readException();
          _result = _Parcel.readTypedObject(_reply, com.amazon.ads.ema.api.model.CacheClearResult.CREATOR);
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Get API version string
           */
      @Override public java.lang.String getApiVersion() throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        java.lang.String _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          mRemote.transact(Stub.TRANSACTION_getApiVersion, _data, _reply, 0);
          _reply.readException();
          // The version is read as a plain string with no presence int, matching the Stub's
          // writeString.
          _result = _reply.readString();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
      /**
           * Check if a specific feature is supported on current device
           */
      @Override public boolean isFeatureSupported(java.lang.String feature) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        boolean _result;
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(feature);
          mRemote.transact(Stub.TRANSACTION_isFeatureSupported, _data, _reply, 0);
          _reply.readException();
          // Any non-zero reply int means the feature is supported; the Stub itself only writes 1
          // or 0.
          _result = (0!=_reply.readInt());
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
        return _result;
      }
    }
    /**
     * Codes start at FIRST_CALL_TRANSACTION and rise by one per method. Both sides must agree on
     * the numbering, so changing or reordering these values makes a caller built against other
     * values invoke a different method on the server.
     */
    public static final int TRANSACTION_getDeviceInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    public static final int TRANSACTION_getSystemResources = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    public static final int TRANSACTION_getNetworkStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
    public static final int TRANSACTION_getHdmiStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
    public static final int TRANSACTION_refreshHdmiStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    public static final int TRANSACTION_rebootDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    public static final int TRANSACTION_factoryResetDevice = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
    public static final int TRANSACTION_wakeScreen = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
    public static final int TRANSACTION_toggleDisplayPower = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
    public static final int TRANSACTION_setDisplayPower = (android.os.IBinder.FIRST_CALL_TRANSACTION + 9);
    public static final int TRANSACTION_adjustVolume = (android.os.IBinder.FIRST_CALL_TRANSACTION + 10);
    public static final int TRANSACTION_toggleMute = (android.os.IBinder.FIRST_CALL_TRANSACTION + 11);
    public static final int TRANSACTION_setVolumeLevel = (android.os.IBinder.FIRST_CALL_TRANSACTION + 12);
    public static final int TRANSACTION_captureScreen = (android.os.IBinder.FIRST_CALL_TRANSACTION + 13);
    public static final int TRANSACTION_configureWifi = (android.os.IBinder.FIRST_CALL_TRANSACTION + 14);
    public static final int TRANSACTION_clearCache = (android.os.IBinder.FIRST_CALL_TRANSACTION + 15);
    public static final int TRANSACTION_getApiVersion = (android.os.IBinder.FIRST_CALL_TRANSACTION + 16);
    public static final int TRANSACTION_isFeatureSupported = (android.os.IBinder.FIRST_CALL_TRANSACTION + 17);
  }
  /**
   * Helpers for nullable Parcelables: each object is preceded by an int that is 0 for null and 1
   * otherwise, and both the Proxy and the Stub read and write through these two methods.
   */
  static class _Parcel {
    public static <T> T readTypedObject(
        android.os.Parcel parcel,
        android.os.Parcelable.Creator<T> c) {
      // Reading the marker first keeps the parcel position in step with the writer: a 0 consumes
      // only the int and returns null, while a non-zero value hands the rest of the object's
      // fields to the creator.
      if (parcel.readInt() != 0) {
          return c.createFromParcel(parcel);
      } else {
          return null;
      }
    }
    public static <T extends android.os.Parcelable> void writeTypedObject(
        android.os.Parcel parcel, T value, int parcelableFlags) {
      // Writing 1 before the fields and 0 for null makes each value readable by readTypedObject;
      // writing an object without the marker would shift every later read in the parcel.
      if (value != null) {
        parcel.writeInt(1);
        value.writeToParcel(parcel, parcelableFlags);
      } else {
        parcel.writeInt(0);
      }
    }
  }
  /**
   * Interface fields are implicitly static and final, so this is the one token shared by
   * attachInterface, writeInterfaceToken and enforceInterface; it holds the interface's fully
   * qualified name.
   */
  public java.lang.String DESCRIPTOR = "com.amazon.ads.ema.api.IDeviceManagement";
  /**
   * Get device information
   */
  public com.amazon.ads.ema.api.model.DeviceInfo getDeviceInfo() throws android.os.RemoteException;

  /**
   * Get system resources
   */
  public com.amazon.ads.ema.api.model.SystemResources getSystemResources() throws android.os.RemoteException;

  /**
   * Get network status
   */
  public com.amazon.ads.ema.api.model.NetworkStatus getNetworkStatus() throws android.os.RemoteException;

  /**
   * Get HDMI connection status
   */
  public com.amazon.ads.ema.api.model.HdmiStatus getHdmiStatus() throws android.os.RemoteException;

  /**
   * Force refresh HDMI status
   */
  public com.amazon.ads.ema.api.model.ApiResponse refreshHdmiStatus() throws android.os.RemoteException;

  /**
   * Reboot device with optional delay
   */
  public com.amazon.ads.ema.api.model.ApiResponse rebootDevice(int delaySeconds) throws android.os.RemoteException;

  /**
   * Factory reset the device
   */
  public com.amazon.ads.ema.api.model.ApiResponse factoryResetDevice(boolean wipeExternalStorage) throws android.os.RemoteException;

  /**
   * Wake device screen
   */
  public com.amazon.ads.ema.api.model.ApiResponse wakeScreen() throws android.os.RemoteException;

  /**
   * Toggle display power
   */
  public com.amazon.ads.ema.api.model.ApiResponse toggleDisplayPower() throws android.os.RemoteException;

  /**
   * Set display power state
   */
  public com.amazon.ads.ema.api.model.ApiResponse setDisplayPower(boolean powerOn) throws android.os.RemoteException;

  /**
   * Adjust volume up or down
   */
  public com.amazon.ads.ema.api.model.ApiResponse adjustVolume(boolean volumeUp) throws android.os.RemoteException;

  /**
   * Toggle mute state
   */
  public com.amazon.ads.ema.api.model.ApiResponse toggleMute() throws android.os.RemoteException;

  /**
   * Set volume to specific level
   */
  public com.amazon.ads.ema.api.model.ApiResponse setVolumeLevel(int level) throws android.os.RemoteException;

  /**
   * Take screenshot
   */
  public com.amazon.ads.ema.api.model.ScreenshotResult captureScreen(java.lang.String format, int quality) throws android.os.RemoteException;

  /**
   * Configure WiFi network
   */
  public com.amazon.ads.ema.api.model.ApiResponse configureWifi(com.amazon.ads.ema.api.model.WifiConfig config) throws android.os.RemoteException;

  /**
   * Clear cache
   */
  public com.amazon.ads.ema.api.model.CacheClearResult clearCache(com.amazon.ads.ema.api.model.CacheClearOptions options) throws android.os.RemoteException;

  /**
   * Get API version string
   */
  public java.lang.String getApiVersion() throws android.os.RemoteException;

  /**
   * Check if a specific feature is supported on current device
   */
  public boolean isFeatureSupported(java.lang.String feature) throws android.os.RemoteException;

  /**
   * Implementation with no behaviour: every method returns null, except isFeatureSupported, which
   * returns false, and none of them sends a transaction.
   */
  static class Default implements com.amazon.ads.ema.api.IDeviceManagement {
    /**
       * Get device information
       */
    @Override public com.amazon.ads.ema.api.model.DeviceInfo getDeviceInfo() throws android.os.RemoteException {
      // Returns null just as a remote side sending the marker 0 would, so callers that already
      // handle a null reply handle this object as well.
      return null;
    }

    /**
       * Get system resources
       */
    @Override public com.amazon.ads.ema.api.model.SystemResources getSystemResources() throws android.os.RemoteException {
      return null;
    }

    /**
       * Get network status
       */
    @Override public com.amazon.ads.ema.api.model.NetworkStatus getNetworkStatus() throws android.os.RemoteException {
      return null;
    }

    /**
       * Get HDMI connection status
       */
    @Override public com.amazon.ads.ema.api.model.HdmiStatus getHdmiStatus() throws android.os.RemoteException {
      return null;
    }

    /**
       * Force refresh HDMI status
       */
    @Override public com.amazon.ads.ema.api.model.ApiResponse refreshHdmiStatus() throws android.os.RemoteException {
      return null;
    }

    /**
       * Reboot device with optional delay
       */
    @Override public com.amazon.ads.ema.api.model.ApiResponse rebootDevice(int delaySeconds) throws android.os.RemoteException {
      // The delay argument is ignored and nothing is scheduled; the result is null.
      return null;
    }

    /**
       * Factory reset the device
       */
    @Override public com.amazon.ads.ema.api.model.ApiResponse factoryResetDevice(boolean wipeExternalStorage) throws android.os.RemoteException {
      return null;
    }

    /**
       * Wake device screen
       */
    @Override public com.amazon.ads.ema.api.model.ApiResponse wakeScreen() throws android.os.RemoteException {
      return null;
    }

    /**
       * Toggle display power
       */
    @Override public com.amazon.ads.ema.api.model.ApiResponse toggleDisplayPower() throws android.os.RemoteException {
      return null;
    }

    /**
       * Set display power state
       */
    @Override public com.amazon.ads.ema.api.model.ApiResponse setDisplayPower(boolean powerOn) throws android.os.RemoteException {
      return null;
    }

    /**
       * Adjust volume up or down
       */
    @Override public com.amazon.ads.ema.api.model.ApiResponse adjustVolume(boolean volumeUp) throws android.os.RemoteException {
      return null;
    }

    /**
       * Toggle mute state
       */
    @Override public com.amazon.ads.ema.api.model.ApiResponse toggleMute() throws android.os.RemoteException {
      return null;
    }

    /**
       * Set volume to specific level
       */
    @Override public com.amazon.ads.ema.api.model.ApiResponse setVolumeLevel(int level) throws android.os.RemoteException {
      return null;
    }

    /**
       * Take screenshot
       */
    @Override public com.amazon.ads.ema.api.model.ScreenshotResult captureScreen(java.lang.String format, int quality) throws android.os.RemoteException {
      // Format and quality are ignored and no ScreenshotResult is produced.
      return null;
    }

    /**
       * Configure WiFi network
       */
    @Override public com.amazon.ads.ema.api.model.ApiResponse configureWifi(com.amazon.ads.ema.api.model.WifiConfig config) throws android.os.RemoteException {
      return null;
    }

    /**
       * Clear cache
       */
    @Override public com.amazon.ads.ema.api.model.CacheClearResult clearCache(com.amazon.ads.ema.api.model.CacheClearOptions options) throws android.os.RemoteException {
      return null;
    }

    /**
       * Get API version string
       */
    @Override public java.lang.String getApiVersion() throws android.os.RemoteException {
      return null;
    }

    /**
       * Check if a specific feature is supported on current device
       */
    @Override public boolean isFeatureSupported(java.lang.String feature) throws android.os.RemoteException {
      // Reports every feature as unsupported, the same answer a reply int of 0 gives in the Proxy.
      return false;
    }

    @Override
    public android.os.IBinder asBinder() {
      // There is no binder behind this object, so code that passes asBinder() on to transact or
      // linkToDeath would receive null.
      return null;
    }
  }
}
