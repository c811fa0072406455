/*
 * Supplies AndroidGo with network facts: the Bluetooth adapter name, a flat comma list of
 * non-loopback addresses paired with their broadcast addresses, and a switch for a Wi-Fi multicast
 * lock. The lock in mMulticastLock is the only state kept between calls.
 */
package com.cyvotor.igo.javaclient.functors;

import android.bluetooth.BluetoothAdapter;
import android.net.wifi.WifiManager;

import com.cyvotor.igo.javaclient.Application;
import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.AndroidGo;

import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class NavfusionFunctors implements IFunctorCollection {

	private WifiManager.MulticastLock mMulticastLock;
	
	private final static String logname = "NavfusionFunctors";
	
	/**
	 * Returns the empty string when the device has no Bluetooth adapter or when reading the name
	 * throws.
	 */
	public String GetFriendlyName() {
		String friendlyName = "";
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (null==adapter) {
				DebugLogger.D2(logname, "Bluetooth not supported");
			} else {
				friendlyName = adapter.getName();
			}
		} catch (Exception e) {
			DebugLogger.D1(logname, "GetFriendlyName exception", e);
			friendlyName = "";
		}
		return friendlyName;
	}
	
	/**
	 * A SocketException while enumerating interfaces is logged and turned into the empty string.
	 */
	public String GetInterfaceAddresses() {
		try {
			return GetAllNetworkInterfaceAddresses();
		} catch (SocketException e) {
			DebugLogger.D1(logname, "SocketException while collecting NetworkInterfaces:", e);
			return "";
		}
	}
	
	public void SetMulticastLock( boolean enable ) {		
		try {
			// Each true call releases the lock stored before, then creates and acquires a new one.
			// A false call releases the stored lock.
			if (true==enable) {
				if (null!=mMulticastLock) {
					mMulticastLock.release();
				}
				WifiManager wifi = (WifiManager) Application.anApplication.getSystemService( android.content.Context.WIFI_SERVICE);
				mMulticastLock = wifi.createMulticastLock("com.cyvotor.igo.javaclient.MulticastLock");
				// Reference counting is on, but each lock object is acquired only once here, so
				// the single release in either branch frees it.
				mMulticastLock.setReferenceCounted(true);
				mMulticastLock.acquire();
				DebugLogger.D3(logname, "MulticastLock acquired");
			} else {
				if (null!=mMulticastLock) {
					mMulticastLock.release();
					mMulticastLock = null;
				}
				DebugLogger.D3(logname, "MulticastLock released");
			}			
		} catch (Exception e) {
			DebugLogger.D1(logname, "Exception while changing wifi lock state:" + enable, e);
		}
		
	}
	
	String GetAllNetworkInterfaceAddresses() throws SocketException {
		String res = "";
		Enumeration<NetworkInterface> networkInt = NetworkInterface.getNetworkInterfaces();
		
		List<NetworkInterface> listOfNetInts = Collections.list(networkInt);
		
		for (NetworkInterface netInt : listOfNetInts) {
			res += GetNetworkInterfaceAddresses(netInt) + ",";
		}
		return res;
	}

	String GetNetworkInterfaceAddresses(NetworkInterface aNetInt) throws SocketException {
		String res = "";
		List<InterfaceAddress> ifaces = aNetInt.getInterfaceAddresses();
		for (InterfaceAddress iface : ifaces) {
			// Loopback addresses are skipped, and so are addresses without a broadcast, which
			// includes every IPv6 address; each kept address is followed by its broadcast.
			if (!iface.getAddress().isLoopbackAddress() && null!=iface.getBroadcast()) {
				res += iface.getAddress().getHostAddress() + "," + iface.getBroadcast().getHostAddress() + ",";
			}
		}
		return res;
	}
	
	@Override
	public void registerFunctors() {
		final AndroidGo androidGo = AndroidGo.getInstance();
		androidGo.registerFunctor("android.navfusion.get_interface_addresses", this, "GetInterfaceAddresses");
		androidGo.registerFunctor("android.navfusion.get_friendly_name", this, "GetFriendlyName");
		androidGo.registerFunctor("android.navfusion.set_multicast_lock", this, "SetMulticastLock");
	}
}
