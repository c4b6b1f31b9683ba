/*
 * Follows the AIDL shape (interface plus abstract Stub over Binder) without a proxy class. The
 * methods address one download by siteId, and each declares RemoteException even though calls stay
 * in-process.
 */
package com.zentetec.handlenews;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Binder interface of DownloadService. The service runs in the app's own process, so the bound
 * binder is the Stub itself and asInterface only casts it.
 */
public interface IDownloadService {
	void addDownloadSite(int type, String siteId, String siteName, String siteUrl, int headlineCount, boolean withImage) throws RemoteException;

	void cancelDownloadSite(String siteId) throws RemoteException;

	int getStatus(String siteId) throws RemoteException;

	long getTotalBytes(String siteId) throws RemoteException;

	long getReceivedBytes(String siteId) throws RemoteException;

	public static abstract class Stub extends Binder implements IDownloadService {
		public static IDownloadService asInterface(IBinder binder) {
			// A plain cast. A proxy binder from another process would fail here with
			// ClassCastException.
			return (IDownloadService) binder;
		}
	}
}
