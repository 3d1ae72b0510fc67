/*
 * Adds the identity and name lists a script binding needs to build its object on top of a
 * pluggable call.
 */
package cn.fensadex.common;

/**
 * A plug-in exposed to scripts as an object: PluginManager stores it under objectId(), and
 * allMethods() and allProperties() list its names, separated by spaces.
 */
public interface IScriptable extends IPluggable
{
    public String objectId();
    public String allMethods();
    public String allProperties();
}
