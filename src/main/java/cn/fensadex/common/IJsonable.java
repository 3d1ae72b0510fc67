/*
 * Lets a value hand itself to scripts as one JSONObject.
 */
package cn.fensadex.common;

import org.json.JSONObject;

/**
 * An object that describes itself as JSON for the script side.
 */
public interface IJsonable
{
    public JSONObject toJSON();
}
