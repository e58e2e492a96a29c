/*
 * Holds one account's connection settings, such as name, protocol, port, credentials, servers and
 * server id; the fields are written only by the constructor and read through getters. Two accounts
 * count as equal when their account names match, whatever their other settings are, and hashCode
 * uses the same name so equal accounts fall into the same hash bucket.
 */
package com.alnorex.ezmeetup;

public class AVerAccount 
{
	private String ACCOUNTNAME;
	private String PROTOCOL;
	private int SRTP;
	private String PORT;
	private String USERNAME;
	private String PASSWORD;
	private String REGISTERSERVER;
	private String ProxyServer;
	private String SERVERID;
	
	public AVerAccount(String accountname, String protocol, String port, String username, String password, String registerserver,
			String ProxyServer, String serverid) 
	{
		ACCOUNTNAME = accountname;
		PROTOCOL = protocol;
		PROTOCOL = protocol;
		PORT = port;
		USERNAME = username;
		PASSWORD = password;
		REGISTERSERVER = registerserver;
		this.ProxyServer = ProxyServer;
		this.SERVERID = serverid;
	}
	
	public String getACCOUNTNAME(){
		return this.ACCOUNTNAME;
	}
	
	public String getPROTOCOL(){
		return this.PROTOCOL;
	}
	
	public int getSRTP()
	{		
		return this.SRTP;
	}
	
	public String getPORT()
	{
		return this.PORT;
	}
	
	public String getUSERNAME(){
		return this.USERNAME;
	}
	
	public String getPASSWORD(){
		return this.PASSWORD;
	}
	
	public String getREGISTERSERVER(){
		return this.REGISTERSERVER;
	}
	
	public String getProxyServer(){
		return this.ProxyServer;
	}
	public String getSERVERID(){
		return this.SERVERID;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) 
		{
			return true;
		}
		else if(!(other instanceof AVerAccount)){
			return false;
		}
        
        // Only the account name is compared, so two accounts with the same name but different
        // servers or passwords are equal; a null or non-account argument has already returned
        // false through the instanceof check.
        AVerAccount that = (AVerAccount) other;
		return this.ACCOUNTNAME.equals(that.getACCOUNTNAME());

	}

	@Override
	public int hashCode() {
		// Equal accounts share the account name, so they share its hash.
		return ACCOUNTNAME.hashCode();
	}
	
}
