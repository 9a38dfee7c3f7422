/*
 * Native bridge that writes and reads raw key bytes at an integer address.
 */
package it.zentera.securityutility;

public class KeyJNIBridge
{
	static
	{
		System.loadLibrary("SecUtility");
	}
    
	public native void writeKey(int address,byte[] key);
    
	public native byte[] readKey(int address);
}
