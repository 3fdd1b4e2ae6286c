package com.hp.mx.core.utilities.wbem;

import com.hp.mx.utilities.DebugSubsystem;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class MxWMIIP{
	
	// member variables
	//Value for an IP address that has not been set.
	private static final String UNINITIALIZED_IP_ADDRESS = "undefined";
	
	//used for tokenizing the IP address
	private static final String 		OCTET_SEPARATOR = ".";
	
	//Minimum value an IP test octet can contain
	private static final int			MINIMUM_OCTET_VALUE = 0,
										//Maximum value an IP test octet can contain
										MAXIMUM_OCTET_VALUE = 255,
										//The number of octets contained in an IPv4 address
										IPV4_OCTET_COUNT = 4;
							 	
	
	public static DebugSubsystem DEBUG= new DebugSubsystem(MxWMIIP.class,"WBEM/WMI debugs ");
	
	/**
	 * converts an IPv4 address to the WMI format.
	 * @param ipAddress the address to convert
	 * @return string 
	 */
	public static String getWMIIPFormat(String ipAddress)
	{
		String METHOD_NAME = "MxWMIIP:getWMIIPFormat()";
		DEBUG.enter(METHOD_NAME);
		String strRet = "";
		boolean bIPFormat = true;
		List list = new ArrayList();
		if ( ipAddress != null && ipAddress.length() > 0 )
		{   
		    // StringTokenizer skips empty tokens, so "10..0.0.1" still counts as four octets.
		    StringTokenizer st = new StringTokenizer(ipAddress,OCTET_SEPARATOR);
		    if(IPV4_OCTET_COUNT > st.countTokens() || IPV4_OCTET_COUNT < st.countTokens())
		   	   	bIPFormat = false;
		    while (st.hasMoreTokens()) {
				String currentToken = st.nextToken();				
				try {
		   		  	int octetAsInt = Integer.parseInt(currentToken);
		    				   				
		   		  	if( octetAsInt < MINIMUM_OCTET_VALUE || octetAsInt > MAXIMUM_OCTET_VALUE)
		   			   	bIPFormat = false; 	  
				} catch (NumberFormatException e) {		   			   	
			   		bIPFormat = false;
		 		}
		 		list.add(currentToken);
		    }
		}			
		int count = list.size();
				
		for (int i =0; i< count; i++) {
				if (bIPFormat)
		  	   strRet = strRet + "_";
			// The original token text is kept, so "010" stays "010" rather than becoming "10".
			strRet = strRet + list.get(i) + "/";
		}
		 DEBUG.finer(" modified IP address=" + strRet);
		 DEBUG.exit(METHOD_NAME);	
		return strRet;
	}
}
