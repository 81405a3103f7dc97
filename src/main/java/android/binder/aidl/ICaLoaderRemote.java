/*
 * Binder plumbing for a single call, pmWakeLock(boolean). A service subclasses Stub and implements
 * pmWakeLock, and a client turns an IBinder into the interface with Stub.asInterface. A binder
 * living in the same process comes back as itself. A remote binder is wrapped in a Proxy that
 * writes the interface token and the flag as an int, transacts, and rethrows any exception carried
 * in the reply. Stub.onTransact reverses those steps and checks the token before calling the
 * implementation.
 */
package android.binder.aidl;

/**
 * The binder interface of the system's android.binder.caloader service, in the shape that
 * Android's aidl tool gives: interface ICaLoaderRemote { void pmWakeLock(boolean isLock); }
 */
public interface ICaLoaderRemote extends android.os.IInterface {
    public static abstract class Stub extends android.os.Binder implements android.binder.aidl.ICaLoaderRemote {
        private static final java.lang.String DESCRIPTOR = "android.binder.aidl.ICaLoaderRemote";

        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null; an implementation in the same process is returned directly, so its
         * calls skip parceling altogether.
         */
        public static android.binder.aidl.ICaLoaderRemote asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof android.binder.aidl.ICaLoaderRemote))) {
                return ((android.binder.aidl.ICaLoaderRemote) iin);
            }
            return new android.binder.aidl.ICaLoaderRemote.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, which tells a caller which interface
                // this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_pmWakeLock: {
                    // enforceInterface rejects a parcel whose leading token is not this
                    // descriptor; the boolean travels as an int, and any nonzero value means true.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _arg0 = (0 != data.readInt());
                    this.pmWakeLock(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes this interface does not define fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements android.binder.aidl.ICaLoaderRemote {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void pmWakeLock(boolean isLock) throws android.os.RemoteException {
                // Both parcels come from a pool, so the finally block recycles them even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((isLock) ? (1) : (0)));
                    mRemote.transact(Stub.TRANSACTION_pmWakeLock, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * First user call code; onTransact and the Proxy must use the same value for the call to
         * dispatch.
         */
        static final int TRANSACTION_pmWakeLock = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    public void pmWakeLock(boolean isLock) throws android.os.RemoteException;
}
