/*
 * Reads string, integer and boolean settings from the process environment, falling back to a
 * caller default. Each type has a four-argument form that throws when a mandatory variable cannot
 * be used. A two-argument form never throws and returns the default on failure, and a one-argument
 * form supplies a fixed default.
 */
package nl.garlerio.Utils;

/**
 * What: General util class for env variables.
 */
public class EnvironmentVariables
{
    public static String getStringVariable ( final String name, final String defaultValue, final String hint, final boolean isMandatory ) throws Exception
    {
        String envValue = defaultValue;

        try
        {
            String envVar = System.getenv ( name );

            if ( envVar == null )
            {
                if ( isMandatory )
                    throw new Exception ( "Environment variable [" + name + "] is required but missing! " + hint );
            }
            else
            {
                // An empty value keeps the default, and does so even when the variable is
                // mandatory.
                if ( !envVar.isEmpty() )
                    envValue = envVar;
            }
        }
        catch ( Exception ex )
        {
            if ( isMandatory )
                throw new Exception ( "Environment variable [" + name + "] is required but we failed to load it! " + hint );
        }

        return envValue;
    }

    /**
     * With isMandatory false the full form does not throw, so the catch here only satisfies the
     * checked signature.
     */
    public static String getStringVariable ( final String name, final String defaultValue )
    {
        try
        {
            return getStringVariable ( name, defaultValue, "", false );
        }
        catch ( Exception exception ) {}

        return defaultValue;
    }

    public static String getStringVariable ( final String name )
    {
        return getStringVariable ( name, "" );
    }

    public static int getIntVariable ( final String name, final int defaultValue, final String hint, final boolean isMandatory ) throws Exception
    {
        int envValue = defaultValue;

        try
        {
            String envVar = System.getenv ( name );

            if ( envVar == null )
            {
                if ( isMandatory )
                    throw new Exception ( "Environment variable [" + name + "] is required but missing! " + hint );
            }
            else if ( envVar.isEmpty() )
            {
                // Unlike the string reader, an empty value counts as a failure for a mandatory
                // variable.
                if ( isMandatory )
                    throw new Exception ( "Environment variable [" + name + "] is required but we failed to load it! " + hint );
            }
            else
            {
                // A value that is not a decimal int, such as "12a" or "3000000000", throws
                // NumberFormatException. The catch turns that into the default, or into an
                // exception when the variable is mandatory.
                envValue = Integer.parseInt ( envVar );
            }
        }
        catch ( Exception ex )
        {
            if ( isMandatory )
                throw new Exception ( "Environment variable [" + name + "] is required but we failed to load it! " + hint );
        }

        return envValue;
    }

    public static int getIntVariable ( final String name, final int defaultValue )
    {
        try
        {
            return getIntVariable ( name, defaultValue, "", false );
        }
        catch ( Exception exception ) {}

        return defaultValue;
    }

    public static int getIntVariable ( final String name )
    {
        // Absent, empty or unparsable values give 0.
        return getIntVariable ( name, 0 );
    }

    public static boolean getBoolVariable ( final String name, final boolean defaultValue, final String hint, final boolean isMandatory ) throws Exception
    {
        boolean envValue = defaultValue;

        try
        {
            String envVar = System.getenv ( name );

            if ( envVar == null )
            {
                if ( isMandatory )
                    throw new Exception ( "Environment variable [" + name + "] is required but missing! " + hint );
            }
            else
            {
                // parseBoolean accepts only "true", in any case, and yes, on and enabled are added
                // below. Any other present value, such as "1" or "off", yields false rather than
                // the default.
                envValue = Boolean.parseBoolean ( envVar );

                if ( !envValue &&
                     ( envVar.equalsIgnoreCase ( "yes" ) ||
                       envVar.equalsIgnoreCase ( "on" ) ||
                       envVar.equalsIgnoreCase ( "enabled" ) ) )
                {
                    envValue = true;
                }
            }
        }
        catch ( Exception ex )
        {
            if ( isMandatory )
                throw new Exception ( "Environment variable [" + name + "] is required but we failed to load it! " + hint );
        }

        return envValue;
    }

    public static boolean getBoolVariable ( final String name, final boolean defaultValue )
    {
        try
        {
            return getBoolVariable ( name, defaultValue, "", false );
        }
        catch ( Exception exception ) {}

        return defaultValue;
    }

    public static boolean getBoolVariable ( final String name )
    {
        // Absent variables give false.
        return getBoolVariable ( name, false );
    }
}
