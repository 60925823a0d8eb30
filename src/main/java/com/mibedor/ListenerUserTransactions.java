/*
 * User transaction results: an XML string on success, an error code otherwise.
 */
package com.mibedor;

public interface ListenerUserTransactions {
	
	public void onSuccess(String success_xml_string);
	public void onFailure(String error_code);
	
}
