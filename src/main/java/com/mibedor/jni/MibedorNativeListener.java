package com.mibedor.jni;

/**
 * Callbacks forwarded from native code through N. Implementations should not assume they run on
 * the UI thread.
 */
public interface MibedorNativeListener {
	// called when the native instance has been created
	public void handleInstanceCreated();
    
	// called when the native table setup is complete
	public void handleSetupComplete();
	
	// called when the Mibedor startup is complete
	public void handleMibedorStartupComplete();
	
	// called when the low version warning should be shown
	public void showLowVersionWarning();
	
}
