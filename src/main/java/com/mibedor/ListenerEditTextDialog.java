/*
 * Callbacks for a text-entry dialog; both receive the text as entered.
 */
package com.mibedor;

public interface ListenerEditTextDialog {
	public void onTextEntered(String my_entered_text);
	public void onCancelPressed(String my_entered_text);
}
