package nl.garlerio.Utils;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.ParseException;

public class JsonTools {
    /**
     * Reads strDefVar from the JSON object held in strJsonVar. Any failure on the JSON path ends
     * in the plain variable lookup below.
     */
    public static String getStringFromJsonEnvironmentVariable(String strJsonVar, String strDefVar, String strDefSubstitute, String strDefFormat, boolean bRequired) throws Exception {
        String strVal = null;

        try {
            String strJson = EnvironmentVariables.getStringVariable(strJsonVar, "");
            // Just straight up fall back to the default and ignore all errors if json strings are not used
            if(strJson.length() == 0) {
                return EnvironmentVariables.getStringVariable(strDefVar, strDefSubstitute, strDefFormat, bRequired);
            }

            // Try to read the requested default value from json
            JsonObject jsonObjEnv = Json.parse(strJson).asObject();
            // A missing key makes get return null and a non-string value makes asString throw.
            // Both end in the catch below.
            strVal = jsonObjEnv.get(strDefVar).asString();

            if (!bRequired) {
                return strVal;
            }

            // This exception is caught below as well, so a required but empty value still falls
            // back.
            if(strVal == null || strVal.length() == 0) {
                // Required but could not be parsed
                throw new Exception("Environment variable [" + strDefVar + "] is required but missing! " + strDefFormat);
            }

            return strVal;
        } catch (ParseException je) {
            LogOutput.errorln("[EnvironmentVariables] JSON parse error! Trying to go for the default value.");
        } catch (Exception e) {
            LogOutput.errorln("[EnvironmentVariables] Unexpected error while trying to read JSON string. Trying to go for the default value", e);
        }

        // Just give the default
        return EnvironmentVariables.getStringVariable(strDefVar, strDefSubstitute, strDefFormat, bRequired);
    }
}
