/*
 * Static validators and fixed error messages for login and registration forms. E-mail addresses
 * are checked against the platform EMAIL_ADDRESS pattern. User names must be 1 to 32 characters,
 * login passwords 1 to 64, and registration passwords 8 to 64.
 */
package com.mibedor;

import android.util.Patterns;

class Login {
	
	
	public static final boolean isValidEmail (CharSequence target) {
		boolean is_valid=false;
			try {
				// A null target makes matcher throw NullPointerException, which is caught, so null
				// yields false.
				is_valid=Patterns.EMAIL_ADDRESS.matcher(target).matches();
			} catch (NullPointerException npe) {
				// null input counts as invalid
			}
		return is_valid;
	}

	public static String getStringInvalidEmail() { return "invalid e-mail address"; }
	public static String getStringPasswordsMustMatch() {	return "the re-typed password does not match"; }
	public static String getStringInvalidPasswordAtLeast8chars() { return "invalid password, must be at least 8 characters long"; }
	public static String getStringInvalidPassword() {	return "invalid password"; };
	public static String getStringInvalidUserName() {	return "invalid user name"; };
	
	public static boolean isValidUserName(String uname) { return uname.length()>0 && uname.length()<=32; };
	
	public static boolean isValidPasswordLogin(String pwd) { return pwd.length()>=1 && pwd.length()<=64; };
	public static boolean isValidPasswordRegister(String pwd) { return pwd.length()>=8 && pwd.length()<=64; };
	
}
