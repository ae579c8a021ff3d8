package nl.garlerio.Utils;

import java.net.InetAddress;

/**
 * Input validation helpers; the VIN checks throw with a message naming the failing rule.
 */
public class ValidationTools 
{

	/**
	 * 
	 * 
	 * @param vin_in The supplied VIN number string
	 * @throws Exception when supplied VIN number is not valid
	 */
	public static void validateVehicleIdentificationNumber(String vin_in) 
			throws Exception
	{
		
		if(vin_in == null || vin_in.length() == 0)
		{
			throw new Exception("Missing vehicle identification number (VIN)");
		}
		
		// Only length and the rules below are checked; other characters pass.
		if(vin_in.length() != 17)
		{
			throw new Exception("The vehicle identification number (VIN) ["
					+ vin_in + "] must consists of 17 characters");
		}
		
		// Indexes 14 to 16, the last three characters.
		String check_sequence = vin_in.substring(14);
		
		// Only ASCII digits match.
		if(!check_sequence.matches("[0-9]+"))
		{
			throw new Exception("The last 3 characters [" + check_sequence + 
									"] of the vehicle identification number (VIN) [" 
									+ vin_in + "] must be a numeric value");
		}
		
		// Checked after uppercasing, so lowercase o, i and q are rejected too. The first failing
		// rule is the one reported.
		if(vin_in.toUpperCase().contains("O")  ||
		   vin_in.toUpperCase().contains("I")  ||
		   vin_in.toUpperCase().contains("Q"))
		{
			throw new Exception("The supplied VIN [" + vin_in + "] may not " +  
								"include the letters O (o), I (i), and Q (q) " + 
								"(to avoid confusion with numerals 0, 1, and 9)");
		    		
		}
	}
	
	// ------------------------------------------------------------------------
	
	/**
	 * 
	 * @param vin_in The supplied VIN number string
	 * @return true of VIN number is valid, false if not  
	 */
	public static boolean isValidVehicleIdentificationNumber(String vin_in) 
	{
		try
		{
			validateVehicleIdentificationNumber(vin_in);
			
		} catch (Exception e) { return false; }
		
		return true;
	}
	
	// ------------------------------------------------------------------------
	
	/**
	 * @param host_in The hostname to validate
	 * @return true if the host name can be resolved, false if it can not  
	 */
	public static boolean isValidHostname(String host_in) 
	{

		if(host_in == null) return false;

		
	    try 
	    {
	        // May block on a DNS lookup. A literal IP address is accepted without lookup, and an
	        // empty string returns the loopback address.
	        InetAddress.getByName(host_in);
		
	    } 
	    catch (Exception e) 
	    {
	    	LogOutput.verboseln("Validation of hostname [" + host_in + "] failed.", e);
	    	
	        return false;
	    }
	    
	    return true;
	}
	// ------------------------------------------------------------------------
		
	public static boolean isValidPort(int port_in) 
	{
		// Port 0 is rejected; valid range is 1 to 65535 inclusive.
		if(port_in < 1 || port_in > 65535) 	return false; else return true;
	}
	
	// ------------------------------------------------------------------------
	
	
}
