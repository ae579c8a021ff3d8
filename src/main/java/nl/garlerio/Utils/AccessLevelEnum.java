package nl.garlerio.Utils;

public enum AccessLevelEnum
{
    /**
     * Codes rise by 10 in declaration order. isMinimalRequiredAccessLevel compares only these
     * numbers, so a new level must be given a code that fits its rank.
     */
    NONE(0),
    EXTERNAL(10),
    READONLY(20),
    WRITEONLY(30),
    READWRITE(40),
    RESTRICTED(50),
    EXECUTE(60),
    PRIVILEGED(70),
    MANAGEMENT(80),
    UNLIMITED(90),
    ;

    private final int m_access_level;

    /**
     * Constructor, creates the access level enum
     * 
     * @param access_level Number indicating the access level
     */
    AccessLevelEnum(int access_level)
    {
        m_access_level = access_level;
    }

    /**
     * Returns the string code of this access level enumerated object
     * 
     * @return String with the level name
     */
    public
    String getLevelName()
    {
        // Example: READWRITE gives "readwrite", which valueOfLevel turns back into READWRITE.
        return name().toLowerCase();
    }

    /**
     * Returns the numeric code of this access level enumerated object
     * 
     * @return Numeric representation of this access level
     */
    public
    int getAccessLevel()
    {
        return m_access_level;
    }

    /**
     * Returns a string representation of this access level object
     * 
     * @return A string representation vector containing the object's information
     */
    @Override
    public 
    String toString()
    {
        KeyValueString key_values = new KeyValueString();
        key_values.append("access_level",m_access_level);
        key_values.append("level_name",getLevelName());
        return(key_values.toString());
    }

    /**
     * Returns true if this instantiated access level meets the minimal
     * required level.
     * 
     * @return True when the required access level is met
     */
    public 
    boolean isMinimalRequiredAccessLevel(AccessLevelEnum required_level)
    {
        // Example: READWRITE (40) meets READONLY (20) but not EXECUTE (60). WRITEONLY (30) also
        // passes a READONLY check, since only the numbers are compared.
        return getAccessLevel() >= required_level.getAccessLevel(); 
    }

    /**
     * Returns the access level enum matching the given level name.
     * 
     * @return The enum of the requested level name
     * @throws IllegalArgumentException
     * @throws NullPointerException
     */
    static 
    public 
    AccessLevelEnum valueOfLevel(String level_name) 
    {
        // Case and surrounding whitespace are ignored, so " ReadOnly " gives READONLY. An unknown
        // name throws IllegalArgumentException, and null throws NullPointerException.
        return valueOf(level_name.trim().toUpperCase());
    }

}
