/*
 * Declares the single entry point of a named plug-in, whose answer goes to an IAsyncResult rather
 * than being returned.
 */
package cn.fensadex.common;

/**
 * A plug-in registered by name in PluginManager. params[0] names the call and the rest are its
 * arguments; the answer goes to response.
 */
public interface IPluggable
{
    public void execute(String[] params, IAsyncResult response);
}
