/*
 * Defines a Binder interface whose two calls each carry a method name and a list of strings and
 * return the list, possibly changed. Stub is the receiving side: onTransact reads the name and
 * list from the incoming parcel, calls the implementation and writes the list into the reply.
 * Proxy is the calling side: it writes the same fields, transacts, and reads the reply back into
 * the caller's list. asInterface chooses between a local object and a Proxy, and the two
 * transaction codes tie both sides together.
 */
package com.evbetia.player.app.services;

import java.util.List;

public interface PlayerApiServiceA extends android.os.IInterface {
    /**
     * The Proxy writes this token into each call, and enforceInterface checks it, so both sides
     * must use the same string.
     */
    java.lang.String DESCRIPTOR = "com.evbetia.player.app.services.PlayerApiServiceA";

    void getPlayerInfo(String methodName, List<String> data) throws android.os.RemoteException;
    void invokeCommand(String methodName, List<String> data) throws android.os.RemoteException;

    public static abstract class Stub extends android.os.Binder implements PlayerApiServiceA {
        public Stub() {
            // Attaching registers this object so that queryLocalInterface returns it to callers in
            // the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static PlayerApiServiceA asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the local object is returned and calls become direct Java calls
            // on the caller's list; otherwise a Proxy marshals them.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof PlayerApiServiceA))) {
                return ((PlayerApiServiceA) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // The token is checked only for codes in the user call range, from
            // FIRST_CALL_TRANSACTION up to 0xffffff. INTERFACE_TRANSACTION lies outside that range
            // and is answered without a check.
            if ((code >= TRANSACTION_getPlayerInfo) && (code <= 0xffffff)) {
                data.enforceInterface(descriptor);
            }
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(descriptor);
                    return true;
                }
            }
            switch (code) {
                case TRANSACTION_getPlayerInfo: {
                    String methodName;
                    List<String> values;
                    methodName = data.readString();
                    // createStringArrayList builds a new list. The implementation fills it, and it
                    // is sent back in the reply.
                    values = data.createStringArrayList();
                    this.getPlayerInfo(methodName, values);
                    // The Proxy calls readException before readStringList, so this marker must
                    // come before the list.
                    reply.writeNoException();
                    reply.writeStringList(values);
                    break;
                }
                case TRANSACTION_invokeCommand: {
                    String methodName;
                    List<String> values;
                    methodName = data.readString();
                    values = data.createStringArrayList();
                    this.invokeCommand(methodName, values);
                    reply.writeNoException();
                    reply.writeStringList(values);
                    break;
                }
                default: {
                    // Unknown codes fall through to the default Binder handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
            return true;
        }

        public static class Proxy implements PlayerApiServiceA {
            public android.os.IBinder mRemote;
            public Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void getPlayerInfo(String methodName, List<String> data) throws android.os.RemoteException {
                // The parcels come from a pool and are recycled in the finally block, even when
                // the transaction throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(methodName);
                    _data.writeStringList(data);
                    // Flags 0 make this a blocking call that returns only after the reply parcel
                    // is filled.
                    mRemote.transact(TRANSACTION_getPlayerInfo, _data, _reply, 0);
                    _reply.readException();
                    // Overwrites the caller's list with the returned items, so results come back
                    // through the same list object.
                    _reply.readStringList(data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void invokeCommand(String methodName, List<String> data) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(methodName);
                    _data.writeStringList(data);
                    mRemote.transact(TRANSACTION_invokeCommand, _data, _reply, 0);
                    _reply.readException();
                    _reply.readStringList(data);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Each side maps a call to its code through these constants, so both sides must agree on
         * the offsets 0 and 1.
         */
        static final int TRANSACTION_getPlayerInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_invokeCommand = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    /**
     * A do-nothing implementation whose asBinder returns null.
     */
    class Default implements PlayerApiServiceA {
        @Override
        public void getPlayerInfo(String methodName, List<String> data) throws android.os.RemoteException {
        }

        @Override
        public void invokeCommand(String methodName, List<String> data) throws android.os.RemoteException {
        }

        @Override
        public android.os.IBinder asBinder() {
            return null;
        }
    }
}
