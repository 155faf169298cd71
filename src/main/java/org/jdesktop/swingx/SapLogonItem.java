/*
 * Plain holder for one SAP logon entry, with one public string field per setting.
 */
package org.jdesktop.swingx;

public class SapLogonItem
{
	public String EntryKey; 
	public String Router;
	public String Router2;
	public String RouterChoice;
	public String Server; //hostname 
	public String Database; //sap system name
	public String System; //systemnumber
	public String Description; //sapshortcut description
	public String Address;
	public String MSSysName; 
	public String MSSrvName; //MS Server name
	public String MSSrvPort; //MS Server port
	public String SessManKey;
	public String SncName; 
	public String SncChoice;
	public String Codepage; 
	public String CodepageIndex; 
	public String Origin; 
	public String LowSpeedConnection; 
	public String Utf8Off; 
	public String EncodingID; 
	public String ShortcutType; 
	public String ShortcutString; 
	public String ShortcutTo;
	public String ShortcutBy;
	
	@Override
	public String toString()
	{
		// Gives an empty label when there is no description.
		return Description == null ? "" : Description;
	}
	
	public String toKey() {
		// Joins four fields with spaces, and null fields become "null". For example, "Dev", "h",
		// "D01" and null give "Dev h D01 null".
		return Description + " " + Server + " " + Database + " " + MSSysName;
	}
}
