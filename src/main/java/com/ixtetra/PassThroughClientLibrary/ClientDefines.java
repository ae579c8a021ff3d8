/*
 * Shared protocol constants for the pass-through client: the config path and properties file name,
 * framing characters, size limits, and numeric codes for stream types, entities, feature flags,
 * client types, message types, commands, redirect states, crypto sizes and processing results.
 * Other classes read these fields directly. ClientMessage uses MAX_CLIENT_MESSAGE_PAYLOAD_LENGTH
 * to reject oversized payloads, ENTITY_SERVER and ENTITY_CLIENT as its default source and
 * destination, and the CLIENT_MESSAGE_TYPE values to choose a subclass when parsing. Most code
 * groups count up from 0, and the detailed error results are built by shifting
 * CLIENT_MESSAGE_PROCESS_RESULT_ERROR left.
 */
package com.ixtetra.PassThroughClientLibrary;

public class ClientDefines
{
	public static final String	CLIENT_CONFIG					  		= "/etc/config/jlclient";
	/**
	 * This is a relative name, so java.io.File resolves it against the process working directory;
	 * ClientHelper reads, writes and deletes this file.
	 */
	public static final String	CONNECTOR_PROPERTIES			  		= "connector.properties";

	// Socket and ASCII settings
	public static final char SOC  														= '|';
	public static final char SOT 															= '<';
	public static final char EOT 															= '>';

	public static final int IPV6_LENGTH     									= 46;
	public static final int IPV4_LENGTH     									= 16;
	public static final int IPV4_BYTE_LENGTH     							= 4;
	public static final int RTT_BYTE_LENGTH     							= 2;
	public static final int PORT_BYTE_LENGTH     							= 2;
	public static final int INTERFACE_NAME_LENGTH   					= 16;
	public static final int MAX_HOSTNAME_LENGTH   						= 255;

	public static final int STREAM_MAX_BINARY_LENGTH      		= 1065;
	/**
	 * The parsing constructor of ClientMessage throws when the payload length field exceeds this.
	 * With the 19-byte header, a parsed client message therefore reads at most 1043 bytes.
	 */
	public static final int MAX_CLIENT_MESSAGE_PAYLOAD_LENGTH = 1024;
	public static final int STREAM_MIN_BINARY_LENGTH      		= 16;

	public static final int STREAM_MAX_ASCII_LENGTH      			= 2144;
	/**
	 * The ASCII minimum is twice the binary minimum, 32 against 16.
	 */
	public static final int STREAM_MIN_ASCII_LENGTH      			= 32;

	// OTA values
	public static final int	OTA_AVAILABILITY_STATUS_UNDEFINED						             = 0;
	public static final int	OTA_AVAILABILITY_STATUS_MISSING							           = 1;
	public static final int	OTA_AVAILABILITY_STATUS_AVAILABLE						           = 2;

	// Stream types
	public static final byte STREAM_UNDEFINED 														 = 0;
	/**
	 * Together with STREAM_UNDEFINED above, the stream type codes run from 0 through 11 without
	 * gaps, and each fits in a single byte.
	 */
	public static final byte STREAM_PLAIN 																 = 1;
	public static final byte STREAM_PLAIN_AND_MAC 												 = 2;
	public static final byte STREAM_ENCRYPTED 														 = 3;
	public static final byte STREAM_ENCRYPTED_AND_MAC 										 = 4;
	public static final byte STREAM_AUTHENTICATION 												 = 5;
	public static final byte STREAM_COMMAND 															 = 6;
	public static final byte STREAM_CLIENT_NOTIFY_PLAINTEXT 							 = 7;
	public static final byte STREAM_BOOTLOADER_COMMAND 										 = 8;
	public static final byte STREAM_CLIENT_MESSAGE_ENCRYPTED_AND_MAC       = 9;
	public static final byte STREAM_CLIENT_MESSAGE_PLAINTEXT  						 = 10;
	public static final byte STREAM_CLIENT_DIRECT_ENCRYPTED_AND_MAC  			 = 11;


	// Transmit "from" and "to" types
	public static final byte ENTITY_UNDEFINED														   = 0;
	/**
	 * Entity codes name the source and destination of a message. ClientMessage(byte) defaults the
	 * source to ENTITY_SERVER (2) and the destination to ENTITY_CLIENT (13).
	 */
	public static final byte ENTITY_LOCAL																	   = 1;
	public static final byte ENTITY_SERVER																   = 2;
	public static final byte ENTITY_REMOTE																   = 3;
	public static final byte ENTITY_BROADCAST																 = 4;
	public static final byte ENTITY_TRACER																   = 5;
	public static final byte ENTITY_DEPRECATED_6																= 6;
	public static final byte ENTITY_DEPRECATED_7																= 7;
	public static final byte ENTITY_ROBOT																	   = 8;
	public static final byte ENTITY_ROBOT_LOCAL															   = 9;
	public static final byte ENTITY_ROBOT_REMOTE												       = 10;
	public static final byte ENTITY_DOIP_LOCAL															   = 11;
	public static final byte ENTITY_DOIP_REMOTE															   = 12;
	public static final byte ENTITY_CLIENT														         = 13;


	/**
	 * The feature flags are single-bit masks that combine with |. For example, client crypto plus
	 * port-80-only gives 1 | 8 = 9, and (flags & CLIENT_FEATURE_FLAG_PT_PORT_80_ONLY) != 0 tests
	 * one bit. Bit 7 has no flag here; 1 << 7 is 128, which does not fit a signed byte constant
	 * without a cast.
	 */
	public static final byte CLIENT_FEATURE_FLAG_NONE                         = 0;
	public static final byte CLIENT_FEATURE_FLAG_SUPPORTS_CLIENT_CRYPTO       = 1 << 0;
	public static final byte CLIENT_FEATURE_FLAG_SUPPORTS_PT_SCALING          = 1 << 1;
	public static final byte CLIENT_FEATURE_FLAG_PT_SCALING_UNREACHABLE       = 1 << 2;
	public static final byte CLIENT_FEATURE_FLAG_PT_PORT_80_ONLY              = 1 << 3;
	public static final byte CLIENT_FEATURE_FLAG_RFU_4                        = 1 << 4;
	public static final byte CLIENT_FEATURE_FLAG_RFU_5                        = 1 << 5;
	public static final byte CLIENT_FEATURE_FLAG_RFU_6                        = 1 << 6;


	public static final byte CLIENT_TYPE_UNDEFINED          		          	= 0;
	public static final byte CLIENT_TYPE_WIFI_MODULE        		          	= 1;
	public static final byte CLIENT_TYPE_ANDROID             	              = 2;
	public static final byte CLIENT_TYPE_WINDOWS          		               	= 3;
	public static final byte CLIENT_TYPE_VIRTUAL_JAVA          				        = 4;
	public static final byte CLIENT_TYPE_NATIVE_JLCLIENT        		          = 5;
	public static final byte CLIENT_TYPE_JAVA 														      = 6;


	/**
	 * ClientMessage.fromBytes switches on the first byte using these values. A 1 builds a
	 * ClientMessageClientCommand, a 2 builds a ClientMessageDoipCommand, and any other value,
	 * including 0, builds a plain ClientMessage.
	 */
	public static final byte CLIENT_MESSAGE_TYPE_UNDEFINED 								= 0x00;
	public static final byte CLIENT_MESSAGE_TYPE_CLIENT_COMMAND 					= 0x01;
	public static final byte CLIENT_MESSAGE_TYPE_DOIP_COMMAND 						= 0x02;


	/**
	 * Command codes are 16-bit values held in ClientMessage's command field and written through
	 * Conversion.toggleEndian. They run from 0x0000 to 0x0011 without gaps.
	 */
	public static final short CLIENT_COMMAND_UNDEFINED 														= 0x0000;
	public static final short CLIENT_COMMAND_GET_VERSION_INFO 								   		= 0x0001;
	public static final short CLIENT_COMMAND_GET_NETWORK_INFO                           = 0x0002;
	public static final short CLIENT_COMMAND_CHECK_CLIENT_UPDATE                        = 0x0003;
	public static final short CLIENT_COMMAND_START_CLIENT_UPDATE                        = 0x0004;
	public static final short CLIENT_COMMAND_SHELL_COMMAND                              = 0x0005;
	public static final short CLIENT_COMMAND_FORCE_BOOTLOADER                           = 0x0006;
	public static final short CLIENT_COMMAND_FORCE_REBOOT                               = 0x0007;
	public static final short CLIENT_COMMAND_REDIRECT_CLIENT                            = 0x0008;
	public static final short CLIENT_COMMAND_REDIRECT_CLIENT_FAILURES                   = 0x0009;
	public static final short CLIENT_COMMAND_NOTIFY_CONNECTOR_INFO                      = 0x000A;
	public static final short CLIENT_COMMAND_NOTIFY_TIMESTAMP                           = 0x000B;
	public static final short CLIENT_COMMAND_REDIRECT_SET_ERROR_STATE				    		    = 0x000C;
	public static final short CLIENT_COMMAND_REDIRECT_UPDATE_DEFAULT_PTG					    	= 0x000D;
	public static final short CLIENT_COMMAND_REDIRECT_GET_DEFAULT_PTG			        	  = 0x000E;
	public static final short CLIENT_COMMAND_INITIALIZE_DIRECT_CLIENT_CRYPTO		    	= 0x000F;
	public static final short CLIENT_COMMAND_ACTIVATE_DIRECT_CLIENT_CRYPTO		    	= 0x0010;
	public static final short CLIENT_COMMAND_NOTIFY_PROPERTY_DATA    				    		  = 0x0011;

	/**
	 * 0xEEEE is 61166, which is above Short.MAX_VALUE (32767), so the cast is required and the
	 * stored value is -4370. Compare against this constant rather than the literal 0xEEEE, because
	 * a short widened to int never equals 61166.
	 */
	public static final short CLIENT_COMMAND_PROCESS_MESSAGE_ERROR 										= (short) 0xEEEE;

	/**
	 * These are declared as short to match ClientMessage's argument fields, although each literal
	 * also fits in a byte.
	 */
	public static final short CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_UNDEFINED          = 0x00;
	public static final short CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_CONNECTOR_UUID     = 0x01;
	public static final short CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_ONLINE_SESSION_UUID= 0x02;
	public static final short CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_RFU_3              = 0x03;
	public static final short CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_RFU_4              = 0x04;
	public static final short CLIENT_COMMAND_ARGUMENT_PROPERTY_DATA_RFU_5              = 0x05;

	/**
	 * Because 0 means undefined, a zeroed value reads as neither failed nor successful.
	 */
	public static final short CLIENT_COMMAND_RESPONSE_UNDEFINED 									    = 0x0000;
	public static final short CLIENT_COMMAND_RESPONSE_FAILED 								   		    = 0x0001;
	public static final short CLIENT_COMMAND_RESPONSE_SUCCESSFUL                        = 0x0002;


	/**
	 * Unlike the constants around it, this field is not final, so its value can change at runtime.
	 */
	public static int         CLIENT_REDIRECT_LIST_SIZE                                     = 128;

	public static final int 	CLIENT_REDIRECT_STATE_UNDEFINED   										  = 0;
	public static final int 	CLIENT_REDIRECT_STATE_POWERED_UP  										  = 1;
	public static final int 	CLIENT_REDIRECT_STATE_READY_TO_GO   										= 2;
	public static final int 	CLIENT_REDIRECT_STATE_NO_AVAILABLE_SERVERS 							    = 3;
	public static final int   CLIENT_REDIRECT_STATE_FATAL					        					    = 4;

	/**
	 * 16384 is 1 << 14, and the PT scaling state is that value plus one, so both sit far above the
	 * redirect states 0 to 4.
	 */
	public static final int 	CLIENT_REDIRECT_ERROR_STATE_PT_SCALING_PTSERVERS_NOT_AVAILABLE = 16385;
	public static final int 	CLIENT_REDIRECT_ERROR_STATE_FATAL                               = 16384;


	/**
	 * All sizes are in bytes. A 16-byte key is a 128-bit AES key, 16 bytes is the fixed AES block
	 * size, and the 20-byte digest is 160 bits.
	 */
	public static final int  CLIENT_CRYTO_SIZE_AES_KEY                            = 16;
	public static final int  CLIENT_CRYTO_SIZE_AES_BLOCK                          = 16;
	public static final int  CLIENT_CRYTO_SIZE_CTR                                = 16;
	public static final int  CLIENT_CRYTO_SIZE_HMAC_DIGEST                        = 20;


	public static final int NOTIFY_BOOTLOADER_FIRMWARE_COMPLETE       = 1;
	public static final int NOTIFY_APPLICATION_FIRMWARE_COMPLETE      = 2;
	public static final int NOTIFY_BOOTLOADER_FIRMWARE_START          = 3;
	public static final int NOTIFY_APPLICATION_FIRMWARE_START         = 4;


	/**
	 * The results are 0 for undefined, 1 for success and 2 for a generic error. The detailed
	 * errors shift ERROR left: 2 << 11 = 4096 starts the length and type group (4096 to 4099), and
	 * 2 << 12 = 8192 starts the command group (8192 to 8197).
	 */
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_UNDEFINED                    			= 0;
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_SUCCES                        		= 1;
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR                      	  		= 2;
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_INVALID_PACKET_LENGTH       = (CLIENT_MESSAGE_PROCESS_RESULT_ERROR << 11);
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_INVALID_MESSAGE_LENGTH      = (CLIENT_MESSAGE_PROCESS_RESULT_ERROR << 11) + 1;
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_INVALID_PAYLOAD_LENGTH      = (CLIENT_MESSAGE_PROCESS_RESULT_ERROR << 11) + 2;
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_UNKNOWN_MESSAGE_TYPE        = (CLIENT_MESSAGE_PROCESS_RESULT_ERROR << 11) + 3;

	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_COMMAND_PLACEMENT_IN_QUEUE			   = (CLIENT_MESSAGE_PROCESS_RESULT_ERROR << 12);
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_COMMAND_MEMORY_ALLOCATION			   = (CLIENT_MESSAGE_PROCESS_RESULT_ERROR << 12) + 1;
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_COMMAND_INVALID_COMMAND_VALUE		   = (CLIENT_MESSAGE_PROCESS_RESULT_ERROR << 12) + 2;
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_COMMAND_INVALID_ARG1_VALUE         = (CLIENT_MESSAGE_PROCESS_RESULT_ERROR << 12) + 3;
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_COMMAND_CHECK_UPDATE_FAILED        = (CLIENT_MESSAGE_PROCESS_RESULT_ERROR << 12) + 4;
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_COMMAND_START_UPDATE_FAILED        = (CLIENT_MESSAGE_PROCESS_RESULT_ERROR << 12) + 5;
	/**
	 * This value is written as a literal; 12288 equals 3 << 12.
	 */
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_DOIP_SOCKET_NOT_AVAILABLE            = 12288;
	/**
	 * The shell group uses the same 2 << 12 base, so these constants evaluate to 8193 through
	 * 8196. Those are the same numbers as COMMAND_MEMORY_ALLOCATION through
	 * COMMAND_CHECK_UPDATE_FAILED.
	 */
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_SHELL_COMMAND_ALREADY_RUNNING   = (CLIENT_MESSAGE_PROCESS_RESULT_ERROR << 12) + 1;
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_SHELL_INVALID_COMMAND_LINE_LENGTH  	  = (CLIENT_MESSAGE_PROCESS_RESULT_ERROR << 12) + 2;
	public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_SHELL_COMMAND_COULD_NOT_START        = (CLIENT_MESSAGE_PROCESS_RESULT_ERROR << 12) + 3;
  public static final int CLIENT_MESSAGE_PROCESS_RESULT_ERROR_SHELL_COMMAND_NOT_RUNNING		   		= (CLIENT_MESSAGE_PROCESS_RESULT_ERROR << 12) + 4;




}
