/*
 * Gson naming strategy that maps Java field names to JSON keys whose first letter is lowercase.
 */
package mobile.techglobal.trackpro.helpers;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.FieldNamingStrategy;

import java.lang.reflect.Field;

public class CammelCaseFieldNamingStrategy implements FieldNamingStrategy
{
    @Override
    public String translateName( Field field )
    {
        // UPPER_CAMEL_CASE capitalises the first letter, and the next line lowers it again. For
        // example, `IsSuccess` becomes "IsSuccess" and then "isSuccess", and `gp_uin` stays
        // "gp_uin".
        String originalName = FieldNamingPolicy.UPPER_CAMEL_CASE.translateName( field );
        // Change first character to lowercase and return
        return originalName.substring( 0, 1 ).toLowerCase() + originalName.substring( 1 );
    }
}
