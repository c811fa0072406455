package com.cyvotor.igo.javaclient.androidgo;

import com.cyvotor.igo.javaclient.DebugLogger;
import com.cyvotor.igo.javaclient.androidgo.types.CString;
import com.cyvotor.igo.javaclient.androidgo.types.DateType;
import com.cyvotor.igo.javaclient.androidgo.types.GCoor;
import com.cyvotor.igo.javaclient.androidgo.types.TimeType;
import com.cyvotor.igo.javaclient.utils.ByteArrayOutputStreamDirect;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Java side of the bridge to the engine (libigo_jni). Java calls engine functions by name
 * (callIgo, callIgoSync, callUI); the engine calls the Java functors registered by name through
 * {@link #callFunctor}. Values cross in the self-describing encoding of AndroidGoOutputStream and
 * AndroidGoInputStream.
 */
public final class AndroidGo {

	private static final String logname = "AndroidGo";

	private static AndroidGo sInstance;

	private final Map<String, GeneralFunctor> mFunctors = new ConcurrentHashMap<String, GeneralFunctor>();
	private final Map<Integer, IActionSucceeded> mCallbacks = new ConcurrentHashMap<Integer, IActionSucceeded>();
	private final AtomicInteger mNextCallbackId = new AtomicInteger(1);

	/** Reports that the engine finished a call. */
	public interface IActionSucceeded {
		void actionSucceeded(String action, boolean result);
	}

	/** Value type codes; the ordinal is the code the engine reads. */
	public enum ArgumentTypes {
		TYP_UNKNOWN, TYP_INT, TYP_BOOL, TYP_QWORD, TYP_DOUBLE, TYP_DATETYPE, TYP_TIMETYPE, TYP_WSTRING, TYP_CSTRING, TYP_GCOOR, TYP_BUFFER
	}

	/** A decoded value with the type it was sent as. */
	public static class AndroidGoObject {
		public ArgumentTypes type;
		public Object value;

		AndroidGoObject(ArgumentTypes type, Object value) {
			this.type = type;
			this.value = value;
		}
	}

	/** Writes values as a type tag byte followed by the value; does not buffer. */
	public static class AndroidGoOutputStream extends DataOutputStream {

		public AndroidGoOutputStream(OutputStream out) {
			super(out);
		}

		public void writeSupportedObject(Object value) throws IOException {
			if (value == null) {
				writeTag(ArgumentTypes.TYP_UNKNOWN);
			} else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
				writeTag(ArgumentTypes.TYP_INT);
				writeInt(((Number) value).intValue());
			} else if (value instanceof Boolean) {
				writeTag(ArgumentTypes.TYP_BOOL);
				writeBoolean((Boolean) value);
			} else if (value instanceof Long) {
				writeTag(ArgumentTypes.TYP_QWORD);
				writeLong((Long) value);
			} else if (value instanceof Double || value instanceof Float) {
				writeTag(ArgumentTypes.TYP_DOUBLE);
				writeDouble(((Number) value).doubleValue());
			} else if (value instanceof DateType) {
				writeTag(ArgumentTypes.TYP_DATETYPE);
				writeInt(((DateType) value).toIgoInt());
			} else if (value instanceof TimeType) {
				writeTag(ArgumentTypes.TYP_TIMETYPE);
				writeInt(((TimeType) value).getMillisecFromMidnight());
			} else if (value instanceof String) {
				writeTag(ArgumentTypes.TYP_WSTRING);
				writeInt(((String) value).length());
				writeChars((String) value);
			} else if (value instanceof CString) {
				byte[] bytes = value.toString().getBytes(StandardCharsets.UTF_8);
				writeTag(ArgumentTypes.TYP_CSTRING);
				writeInt(bytes.length);
				write(bytes);
			} else if (value instanceof GCoor) {
				writeTag(ArgumentTypes.TYP_GCOOR);
				((GCoor) value).writeOut(this);
			} else if (value instanceof byte[]) {
				writeTag(ArgumentTypes.TYP_BUFFER);
				writeInt(((byte[]) value).length);
				write((byte[]) value);
			} else if (value instanceof OutArgs) {
				for (Object v : ((OutArgs) value).getValues()) {
					writeSupportedObject(v);
				}
			} else {
				throw new IOException("unsupported type: " + value.getClass().getName());
			}
		}

		private void writeTag(ArgumentTypes type) throws IOException {
			writeByte(type.ordinal());
		}
	}

	/** Reads the values that AndroidGoOutputStream writes. */
	public static class AndroidGoInputStream extends DataInputStream {

		public AndroidGoInputStream(InputStream in) {
			super(in);
		}

		public AndroidGoObject readSupportedObject() throws IOException {
			int tag = readUnsignedByte();
			if (tag >= ArgumentTypes.values().length) {
				throw new IOException("unknown type code: " + tag);
			}
			ArgumentTypes type = ArgumentTypes.values()[tag];
			Object value;
			switch (type) {
			case TYP_INT:
				value = readInt();
				break;
			case TYP_BOOL:
				value = readBoolean();
				break;
			case TYP_QWORD:
				value = readLong();
				break;
			case TYP_DOUBLE:
				value = readDouble();
				break;
			case TYP_DATETYPE:
				value = DateType.createFromIgoInt(readInt());
				break;
			case TYP_TIMETYPE:
				value = new TimeType(readInt());
				break;
			case TYP_WSTRING: {
				char[] chars = new char[readInt()];
				for (int i = 0; i < chars.length; i++) {
					chars[i] = readChar();
				}
				value = new String(chars);
				break;
			}
			case TYP_CSTRING: {
				byte[] bytes = new byte[readInt()];
				readFully(bytes);
				value = new String(bytes, StandardCharsets.UTF_8);
				break;
			}
			case TYP_GCOOR:
				value = new GCoor(this);
				break;
			case TYP_BUFFER: {
				byte[] bytes = new byte[readInt()];
				readFully(bytes);
				value = bytes;
				break;
			}
			default:
				value = null;
			}
			return new AndroidGoObject(type, value);
		}
	}

	private AndroidGo() {
	}

	public static synchronized AndroidGo getInstance() {
		if (sInstance == null) {
			sInstance = new AndroidGo();
		}
		return sInstance;
	}

	/**
	 * Drops every functor and pending callback, so the engine can no longer reach Java objects. The
	 * instance stays usable, as objects keep it in fields.
	 */
	public static synchronized void destroy() {
		if (sInstance != null) {
			sInstance.mFunctors.clear();
			sInstance.mCallbacks.clear();
		}
	}

	/** The engine can call target.methodName under name; a later registration replaces it. */
	public void registerFunctor(String name, Object target, String methodName) {
		mFunctors.put(name, new GeneralFunctor(name, target, methodName));
	}

	/** Calls an engine function; callback, when not null, hears when the engine has done it. */
	public void callIgo(String function, IActionSucceeded callback, Object... args) {
		call(function, callback, false, false, args);
	}

	/** Calls an engine function and returns once the engine has done it. */
	public void callIgoSync(String function, Object... args) {
		call(function, null, true, false, args);
	}

	/** Calls a function of the engine's UI script. */
	public void callUI(String uiFunction, IActionSucceeded callback, Object... args) {
		call(uiFunction, callback, false, true, args);
	}

	private void call(String function, IActionSucceeded callback, boolean sync, boolean ui, Object[] args) {
		try {
			ByteArrayOutputStreamDirect os = new ByteArrayOutputStreamDirect();
			AndroidGoOutputStream aos = new AndroidGoOutputStream(os);
			for (Object arg : args) {
				aos.writeSupportedObject(arg);
			}
			int callbackId = 0;
			if (callback != null) {
				callbackId = mNextCallbackId.getAndIncrement();
				mCallbacks.put(callbackId, callback);
			}
			ByteArrayOutputStreamDirect.ByteArrayRegion region = os.getBuffer();
			nativeCall(function, region.buffer, region.size, callbackId, sync, ui);
		} catch (IOException e) {
			DebugLogger.D1(logname, "Cannot encode the arguments of " + function, e);
		} catch (UnsatisfiedLinkError e) {
			DebugLogger.D1(logname, "Engine not loaded, dropped call " + function, null);
		}
	}

	private static native void nativeCall(String function, byte[] args, int size, int callbackId, boolean sync, boolean ui);

	/** Called by the engine when the call that carried callbackId has ended. */
	public static void actionSucceeded(String action, int callbackId, boolean result) {
		IActionSucceeded callback = getInstance().mCallbacks.remove(callbackId);
		if (callback != null) {
			callback.actionSucceeded(action, result);
		}
	}

	/**
	 * Called by the engine to run the functor registered under name with the encoded arguments.
	 * Returns the encoded result (each value of an OutArgs in turn), empty for none.
	 */
	public static byte[] callFunctor(String name, byte[] args) {
		GeneralFunctor functor = getInstance().mFunctors.get(name);
		try {
			AndroidGoInputStream is = new AndroidGoInputStream(new ByteArrayInputStream(args == null ? new byte[0] : args));
			List<Object> values = new ArrayList<Object>();
			while (is.available() > 0) {
				values.add(is.readSupportedObject().value);
			}
			Object result = null;
			if (functor == null) {
				DebugLogger.D2(logname, "No functor registered as " + name);
			} else {
				Class<?>[] types;
				try {
					types = functor.getParameterTypes();
				} catch (NullPointerException e) {
					types = new Class<?>[0];
				}
				Object[] params = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					params[i] = coerce(i < values.size() ? values.get(i) : null, types[i]);
				}
				result = functor.call(params);
			}
			ByteArrayOutputStreamDirect os = new ByteArrayOutputStreamDirect();
			if (result != null) {
				new AndroidGoOutputStream(os).writeSupportedObject(result);
			}
			return os.toByteArray();
		} catch (IOException e) {
			DebugLogger.D1(logname, "Functor " + name + " failed", e);
			return new byte[0];
		}
	}

	/** Converts an engine value to the Java parameter type where they differ (int for boolean and so on). */
	private static Object coerce(Object value, Class<?> type) {
		if (type == boolean.class || type == Boolean.class) {
			return value instanceof Number ? ((Number) value).longValue() != 0 : value == null ? Boolean.FALSE : value;
		}
		if (value instanceof Boolean && type != Object.class) {
			value = ((Boolean) value) ? 1 : 0;
		}
		if (value instanceof Number) {
			Number n = (Number) value;
			if (type == int.class || type == Integer.class) return n.intValue();
			if (type == long.class || type == Long.class) return n.longValue();
			if (type == double.class || type == Double.class) return n.doubleValue();
			if (type == float.class || type == Float.class) return n.floatValue();
		}
		if (value == null && type.isPrimitive()) {
			return coerce(0, type);
		}
		return value;
	}
}
