/*
 * Collects the WBEM/CIM constants as interface fields: default ports, namespace, class and
 * property names, operation names, file names, protocol schemes, negative error codes and SLP
 * attribute names. It has no methods or state, so any class that implements or references it
 * simply reads these fixed values.
 */
package com.hp.mx.core.utilities.wbem;

public interface   MxWBEMConstants_t {

	/**
	 * 5988 and 5989 are the standard WBEM ports for CIM-XML over HTTP and HTTPS, matching
	 * NON_SSL_PROTOCOL and SSL_PROTOCOL below.
	 */
	public static final int WBEM_DEFAULT_NONSSLPORT = 5988;
	public static final int WBEM_DEFAULT_SSLPORT = 5989;

	// Namespaces
	public static final String	ROOT_NAMESPACE = "root",
								ROOT_CIMV2_NAMESPACE = "root/cimv2";	

	// Classes
	public static final String 	CIM_OPERATINGSYSTEM = "CIM_OperatingSystem",
								CIM_COMPUTERSYSTEM = "CIM_ComputerSystem",
								PG_COMPUTERSYSTEM = "PG_ComputerSystem",
								WIN32_COMPUTERSYSTEM = "Win32_ComputerSystem",
								NSK_COMPUTERSYSTEM = "NSK_ComputerSystem",
								CIM_REGISTEREDPROFILE = "CIM_RegisteredProfile",
								CIM_SUBPROFILEREGISTEREDPROFILE = "CIM_SubProfileRequiresProfile",
								REGISTEREDNAME = "RegisteredName";

	// Common Properties
	public static final String NAME_PROPERTY = "Name";	
	
	// CIM Server Exception error codes
	public static final int CIM_ERR_ACCESS_DENIED = -1; 
	
	public final static String CIM_NAMESPACEINMANAGER = "CIM_NamespaceInManager",
						       CIM_NAMESPACE = "CIM_Namespace";

	/**
	 * These are operation name strings, not CIM class names; like CHECK_AUTHORIZATION they name
	 * client operations.
	 */
	public static final String ENUMERATE_CIMCS_INSTANCES = "enumerateCIMCSInstances";	
	public static final String ENUMERATE_CLASSNAMES = "enumerateClassNames";	
	
	// Java Client WBEM operations
	// Check the given user credentials are valid or not.
	public static final String CHECK_AUTHORIZATION = "checkAuthorization";

	//Trust Store Name for storing Client Certificates.
	public static final String TRUST_STORE_NAME = "hp.keystore";
	//Configuration File name for CIMClient JAR properties.
	public static final String CIM_PROPERTIES_NAME = "cimclient.properties";
	
	/**
	 * Client error codes run from -1 (CIM_ERR_ACCESS_DENIED) to -8 with no repeats, so each one
	 * can be told apart by its value alone.
	 */
	public static final int CIMCLIENT_ERR_CONNECTION_FAILED = -2;
	public static final int CIMCLIENT_ERR_TIMED_OUT = -3;
	public static final int CIMCLIENT_ERR_SSL_HANDSHAKE_FAILED = -4; 
	public static final int CIMCLIENT_ERR_HTTP_ERROR = -5;
	public static final int CIM_ERR_SSL_NONSSL = -6;
	public static final int CIMCLIENT_NO_CERTIFICATE_ERROR = -7;
	public static final int CIMCLIENT_ERR_INVALID_NAMESPACE = -8;
	public static final String SSL_PROTOCOL = "https";
	public static final String NON_SSL_PROTOCOL = "http";
	
	
	// Java Client Server Errors
	public static final int CIMCLIENT_ERR_OTHERS = -90;
	/**
	 * Server error codes start at -90, leaving a gap below -8, so they do not collide with the
	 * client codes in this interface.
	 */
	public static final int WBEM_NONSSL_NOT_ALLOWED = -91;
	public static final int WBEM_REQUIRED_FIELD_NULL = -92;

	// Service Location Protocol Strings
	public static final String SLP_PROTOCOL_VERSION = "ProtocolVersion",
							   SLP_REGISTERED_PROFILESSUPPORTED = "RegisteredProfilesSupported",
							   SLP_FUNCTIONALPROFILESSUPPORTED = "FunctionalProfilesSupported",
							   SLP_INTEROP_NAMESPACE = "InteropSchemaNamespace";
	
}
