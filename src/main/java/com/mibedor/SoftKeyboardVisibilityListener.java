package com.mibedor;

public interface SoftKeyboardVisibilityListener 
{
	//Called every time the keyboard is shown or hidden
    public void onVisibilityChanged(boolean is_visible);    
}
