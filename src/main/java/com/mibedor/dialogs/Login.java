/*
 * Holds static checks for e-mail, user name and password input, plus fixed English error messages
 * to show when a check fails.
 */
package com.mibedor.dialogs;

import android.util.Patterns;

/*
 * Validation helpers and error messages for login and registration input.
 */

class Login
{
	public static final boolean isValidEmail(final CharSequence target) {
		boolean validEmail = false;
		// A null target makes the matcher throw NullPointerException, which is caught so the
		// result stays false.
		try { validEmail = Patterns.EMAIL_ADDRESS.matcher(target).matches(); }
		catch (NullPointerException e) { }
		return validEmail;
	}

	// messages
	public static String getStringInvalidEmail() { return "invalid e-mail address"; }
	public static String getStringPasswordsMustMatch() { return "the re-typed password does not match"; }
	public static String getStringInvalidPasswordAtLeast8chars() { return "invalid password, must be at least 8 characters long"; }
	public static String getStringInvalidPassword() { return "invalid password"; }
	public static String getStringInvalidUserName() { return "invalid user name"; }

	// validation
	public static boolean isValidUserName(final String uname) { return (uname.length() > 0 && uname.length() <= 32); }
	/**
	 * A login password may be 1 to 64 characters. A registration password needs 8 to 64, so a
	 * 7-character password passes login but fails registration. Both methods call length() on
	 * their argument, so a null argument throws here.
	 */
	public static boolean isValidPasswordLogin(final String pwd) { return (pwd.length() >= 1 && pwd.length() <= 64); }
	public static boolean isValidPasswordRegister(final String pwd) { return (pwd.length() >= 8 && pwd.length() <= 64); }
}
