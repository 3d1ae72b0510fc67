/*
 * Holds three user name and password pairs as plain fields.
 */
package cn.fensadex.monitor;

public class UserBean
{
	protected String user1;
	protected String pass1;
	
	protected String user2;
	protected String pass2;
	
	protected String user3;
	protected String pass3;
}
