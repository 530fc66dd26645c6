/*
 * Forwards events from Java to native code. Each public dispatch method turns a Type into its
 * integer id and calls the matching native method with an object, one string or two strings.
 */
package com.quanolor.android.plugins.nativeEventBridge;

public class NativeEventBridge {
	
	public enum Type {
		/**
		 * The id works out to 1000000 + 1 = 1000001. NATIVE_CUSTOM_EVENT is a compile-time
		 * constant, so declaring it below the enum does not matter.
		 */
		OPENURL_EVENT(NATIVE_CUSTOM_EVENT+1);
		
		private final int id;
		
		Type(int id) {
			this.id = id;
		}
		
		public int getValue() {
			return id;
		}
	}
	
	private static final int NATIVE_CUSTOM_EVENT = 1000000;
	
	public static void dispatchEvent(Type type, Object object) {
		NativeEventBridge.onDispatchEvent(type.getValue(), object);
	}
	
	public static void dispatchEvent1(Type type, String arg) {
		NativeEventBridge.onDispatchEvent1(type.getValue(), arg);
	}
	
	public static void dispatchEvent2(Type type, String arg1, String arg2) {
		NativeEventBridge.onDispatchEvent2(type.getValue(), arg1, arg2);
	}
	
	/**
	 * These native methods must be linked before any dispatch call, or Java throws
	 * UnsatisfiedLinkError.
	 */
	private static native void onDispatchEvent(int id, Object param);
	
	private static native void onDispatchEvent1(int id, String arg1);
	
	private static native void onDispatchEvent2(int id, String arg1, String arg2);

}
