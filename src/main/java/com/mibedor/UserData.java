/*
 * Holds a user's name, email and password as public fields that start empty; toString masks the
 * password, and hasEmptyCredentials flags a missing email or password.
 */
package com.mibedor;

public class UserData 
{

    //User name
    public String mUserName = "";
    //User mail
    public String mEmailAddress = "";
    //Password
    public String mPassword = "";

    @Override
    public String toString()
    {
    	String str = "RUD\n" +
    	"  " + mUserName + "\n" +
    	"  " + mEmailAddress+ "\n" +
    	"  **************";
    	return str;
    }
    
    public boolean hasEmptyCredentials()
    {
    	return (mEmailAddress.length() == 0) || (mPassword.length() == 0);
    }
    
}
