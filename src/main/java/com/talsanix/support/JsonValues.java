/*
 * Provides lenient readers that pull a Float or a Date out of a JSONObject. Each returns the
 * caller's default for a null object, a missing key or text that does not parse.
 */
package com.talsanix.support;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class JsonValues
{
    /**
     * Expects milliseconds and a numeric zone offset, such as +0000, for the Z field.
     */
    private static String DATE_FORMAT = "yyyy-MM-dd\'T\'HH:mm:ss.SSSZ";

    public static Float optFloat(JSONObject in, String name, Float defaultValue)
    {
        if (in == null)
        {
            return defaultValue;
        }
        // optString returns an empty string for a missing key, and Float.valueOf rejects it, so a
        // missing key ends in the catch and yields the default.
        String result = in.optString(name);
        if (result == null)
        {
            return defaultValue;
        }
        try
        {
            return Float.valueOf(result);
        }
        catch (Exception ignored)
        {
            return defaultValue;
        }
    }

    public static Date optDate(JSONObject in, String name, Date defaultValue)
    {
        if (in == null)
        {
            return defaultValue;
        }
        String result = in.optString(name);
        if (result == null)
        {
            return defaultValue;
        }
        try
        {
            // A new formatter is made on each call, so no formatter state is shared between
            // callers.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
            // The pattern's Z accepts only a numeric offset, so a final literal "Z" is rewritten
            // to "+0000". A Z anywhere else is left alone.
            result = result.replaceAll("Z$", "+0000");
            return dateFormat.parse(result);
        }
        catch (Exception ignored)
        {
            return defaultValue;
        }
    }
}
