/*
 * Receives requests from bound clients on this handler's thread and forwards each one through a
 * static send call: the simple form, the complex form or the byte-array form, chosen by message
 * id. The sending client is identified by the hash of its reply Messenger. Register and remove
 * messages update the service's client table. Every other message is dropped unless that client is
 * already registered. A message-box request is shown as an application alert instead of being
 * forwarded.
 */
package com.cyvotor.igo.javaclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.lang.ref.WeakReference;

public class IncomingHandler extends Handler {

	private static final String logname = IncomingHandler.class.getSimpleName();

	/**
	 * Held weakly so this handler does not keep the service reachable; once the service is
	 * collected, handleMessage logs and drops every message.
	 */
	protected WeakReference<SLAPIService> mService;

	// Constructor
	public IncomingHandler(SLAPIService service) {
		mService = new WeakReference<SLAPIService>(service);
	}

	// General function to handle messages sent from clients (iGO).
	@Override
	public void handleMessage(Message msg) {
		SLAPIService service = mService.get();

		if (service == null) {
			DebugLogger.D2(logname,
					"SLAPIService is not available!");
			return;
		}

		handleMessage(service, msg);
	}

	private void handleMessage(SLAPIService service, Message msg) {
		// Every message must carry replyTo; one without it is dropped. Its hash code is the client
		// id for every later lookup, so the same Messenger always maps to the same client.
		if (msg.replyTo == null) {
			DebugLogger.D2(logname, "message " + msg.what + " without replyTo dropped");
			return;
		}
		Integer clientId = msg.replyTo.hashCode();
		DebugLogger.D5(logname,
				"SLAPIService.handleMessage("
						+ msg.replyTo.hashCode()
						+ ","
						+ SLAPIMessageIds.MessageName(msg.what) + ")");

		// getData never returns null and gives an empty Bundle when none was set, so the getters
		// below fall back to null, 0 or 0.0f for absent keys.
		Bundle values = msg.getData();
		Messenger clientMessenger = service.getClient(clientId);

		// A duplicate register from a known client is ignored and not forwarded; either way the
		// method returns here.
		if (msg.what == SLAPIMessageIds.REGISTER_CLIENT) {
			if(clientMessenger == null){
				DebugLogger.D5(logname, "Register client with Id "
								+ clientId);
				service.addClient(clientId, msg.replyTo);
				NNG.sendSimpleSLAPIMessage2iGO(clientId, msg.what, msg.arg1,
						msg.arg2);
			}
			return;
		}else if(msg.what == SLAPIMessageIds.REMOVE_CLIENT) {
			if(clientMessenger != null){
				DebugLogger.D5(logname, "Disconnect client with Id "
								+ clientId);
				service.removeClient(clientId);
				NNG.sendSimpleSLAPIMessage2iGO(clientId, msg.what, msg.arg1,
						msg.arg2);
				return;
			}
		}
		
		if (clientMessenger == null) {
			DebugLogger.D2(logname,
					"Client is null!");
			return;
		}

		switch (msg.what) {
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
		case 110:
		case 111:
		case 112:
		case 113:
		case 114:
		case 115:
		case 116:
		case 117:
		case 118:
		case 119:
		case 120:
		case 121:
		case 122:
		case 123: // no parameter messages
			// Only arg1 and arg2 are forwarded; the Bundle is not read for these ids.
			if (NNG.sendSimpleSLAPIMessage2iGO(clientId, msg.what, msg.arg1,
					msg.arg2)) {
				DebugLogger.D2(logname,
						"SLAPI call : "
								+ SLAPIMessageIds.MessageName(msg.what)
								+ " failed!");
			}
			break;
		// The complex form takes three int, two float and two string slots; unused slots get 0 or
		// an empty string, and a missing Bundle key arrives as null or 0.
		case 201: // String, String
			NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0, 0, 0,
					values.getString("Name"), values.getString("Address"));
			break;
		case 202: // float, float, String
			NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0,
					values.getFloat("Latitude"),
					values.getFloat("Longitude"), values.getString("Name"), "");
			break;
		case 203: // String
			NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0, 0, 0,
					values.getString("Address"), "");
			break;
		case 204: // String
			NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0, 0, 0,
					values.getString("Path"), "");
			break;
		case 205: // int, String
			NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what,
					values.getInt("PlanMode"), 0, 0, 0, 0,
					values.getString("Address"), "");
			break;
		case 206: // int, float, float
			NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what,
					values.getInt("PlanMode"), 0, 0,
					values.getFloat("Latitude"),
					values.getFloat("Longitude"), "", "");
			break;
		case 207:
			NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what,
					values.getInt("MarkerId"), 0, 0,
					values.getFloat("Latitude"),
					values.getFloat("Longitude"),
					values.getString("Category"), values.getString("Label"));
			break;
		case 208: // String
			NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what, 0, 0, 0, 0, 0,
					values.getString("Address"), "");
			break;
		case 209:
			DebugLogger.D5(logname, "Message id "
							+ SLAPIMessageIds.MessageName(msg.what)
							+ " is not yet implemented");
			break;
		case 210:
			byte[] byteBuffer = values.getByteArray("Bytes");
			if (byteBuffer != null) {
				NNG.sendBytesSLAPIMessage2iGO(
						clientId, msg.what, byteBuffer, byteBuffer.length);
			} else {
				DebugLogger.D5(logname, "Message id "
								+ SLAPIMessageIds.MessageName(msg.what)
								+ " is not yet implemented");
			}
			break;
		// Order defaults to -1 when absent, whereas PlanMode in 205 and 206 defaults to 0.
		case 211: // String : routemode
			NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what,
					values.getInt("Order", -1), 0, 0, 0, 0,
					values.getString("Address"), "");
			break;
		case 212: // float : routemode
			NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what,
					values.getInt("Order", -1), 0, 0,
					values.getFloat("Latitude"),
					values.getFloat("Longitude"), "", "");
			break;
		case 213:
			NNG.sendComplexSLAPIMessage2iGO(clientId, msg.what,
					values.getInt("ZoomLevel"), 0, 0,
					values.getFloat("Latitude"),
					values.getFloat("Longitude"), "", "");
			break;
		// Id 220 is not in this list and falls to the default branch; the byte count sent is
		// always the array length.
		case 214:
		case 215:
		case 216:
		case 217:
		case 218:
		case 219:
		case 221:
			byteBuffer = values.getByteArray("Bytes");
			if (byteBuffer != null) {
				NNG.sendBytesSLAPIMessage2iGO(clientId, msg.what,
						byteBuffer, byteBuffer.length);
			} else {
				DebugLogger.D5(logname,
						"Message id "
								+ SLAPIMessageIds.MessageName(msg.what)
								+ ": 'Bytes' entry is not set");
			}
			break;
		case SLAPIMessageIds.MESSAGE_BOX:
			// Buttons are read in order and reading stops at the first missing one, so Button3 is
			// ignored unless Button1 and Button2 are both set.
			String Button1 = values.getString("Button1");
			int timeout = values.getInt("Timeout", 0); //Default is no timeout = 0	
			String Button2 = null;
			String Button3 = null;
			if (Button1 != null) {
				Button2 = values.getString("Button2");
				if (Button2 != null) {
					Button3 = values.getString("Button3");
				} 
			} 
			
			// Unlike the other cases, nothing goes through a send call here; the alert receives
			// the client id and the pressed-button action name.
			Application.anApplication.alert(
					values.getString("Message"),
					clientId, 
					SLAPIService.ACTION_MESSAGE_BOX_PRESSED,
					timeout, 
					Button1,
					Button2,
					Button3);
			break;
		default:
			DebugLogger.D2(logname,
					"Message id "
							+ SLAPIMessageIds.MessageName(msg.what)
							+ " is invalid or not implemented");
			// Handler's own handleMessage does nothing, so unknown ids end after the log.
			super.handleMessage(msg);
		}
	}
}
