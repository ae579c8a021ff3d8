package nl.garlerio.Utils;

public enum AccessRoleEnum
{
    /**
     * Role codes are unique and rise by 10. Several roles share one level (USER, MACHINE and
     * DEVELOPER all map to EXECUTE), so a level cannot be mapped back to a single role.
     */
    UNDEFINED(0,AccessLevelEnum.NONE),
    GUEST(10,AccessLevelEnum.EXTERNAL),
    OBSERVER(20,AccessLevelEnum.READONLY),
    REPORTER(30,AccessLevelEnum.WRITEONLY),
    MODIFIER(40,AccessLevelEnum.READWRITE),
    OPERATOR(50,AccessLevelEnum.RESTRICTED),
    USER(60,AccessLevelEnum.EXECUTE),
    MACHINE(70,AccessLevelEnum.EXECUTE),
    DEVELOPER(80,AccessLevelEnum.EXECUTE),
    MAINTAINER(90,AccessLevelEnum.PRIVILEGED),
    MANAGER(100,AccessLevelEnum.MANAGEMENT),
    ADMINISTRATOR(110,AccessLevelEnum.UNLIMITED),
    ;

    private final int m_access_role;
    private final AccessLevelEnum m_access_level;


    /**
     * Constructor, creates the access role enum
     * 
     * @param access_role Number indicating the access role
     */
    AccessRoleEnum(int access_role, AccessLevelEnum access_level)
    {
        // The role code and the level code are separate scales. From OPERATOR onward they differ,
        // for example USER is 60 but its level EXECUTE is also 60, while MAINTAINER is 90 with
        // level 70.
        m_access_role = access_role;
        m_access_level = access_level;
    }

    /**
     * Returns the numeric code of this access role enumerated object
     * 
     * @return Numeric representation of this access role
     */
    public
    int getAccessRole()
    {
        return m_access_role;
    }

    /**
     * Returns the enum reference to the equivalent access level
     * 
     * @return The equivalent access level enum
     */
    public
    AccessLevelEnum getAccessLevel()
    {
        return m_access_level;
    }

    /**
     * Returns the string code of this access role enumerated object
     * 
     * @return String with the role name
     */
    public
    String getRoleName()
    {
        return name().toLowerCase();
    }

    /**
     * Returns a string representation of this access role object
     * 
     * @return A string representation vector containing the object's information
     */
    @Override
    public 
    String toString()
    {
        KeyValueString key_values = new KeyValueString();
        key_values.append("access_role",m_access_role);
        key_values.append("access_level",m_access_level);
        key_values.append("role_name",getRoleName());
        return(key_values.toString());
    }

    /**
     * Returns the access role enum matching the given role name.
     * 
     * @return The enum of the requested role name
     * @throws IllegalArgumentException
     * @throws NullPointerException
     */
    static 
    public 
    AccessRoleEnum valueOfRole(String role_name) 
    {
        // Same rules as AccessLevelEnum.valueOfLevel: case and surrounding whitespace are ignored.
        // An unknown name throws IllegalArgumentException, and null throws NullPointerException.
        return valueOf(role_name.trim().toUpperCase());
    }

}
