package cn.fensadex.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Single registry reached through shared(). Its only instance is created when the class loads.
 */
public class PluginManager
{
    private static PluginManager _manager = new PluginManager();
    private Map<String, IPluggable> _scripts = new HashMap<String, IPluggable>();
    private Map<String, IScriptable> _objectAll = new HashMap<String, IScriptable>();
    private Map<String, Object> _plugins = new HashMap<String, Object>();

    private PluginManager()
    {
    }

    public static void initialize()
    {
    }

    public static PluginManager shared()
    {
        return _manager;
    }

    public IScriptable objectForKey(String key)
    {
        return _objectAll.get(key);
    }

    public IPluggable getPluggable(String key)
    {
        return _scripts.get(key);
    }

    /**
     * An IScriptable is stored under its own objectId, and name is then ignored. Other plugins are
     * stored by name, an IPluggable where getPluggable finds it. A repeated key replaces the earlier entry, and null is ignored.
     */
    public void addPlugin(String name, Object plugin)
    {
        if (plugin != null)
        {
            if (plugin instanceof IScriptable)
            {
                IScriptable obj = (IScriptable)plugin;
                _objectAll.put(obj.objectId(), obj);
            }
            else if (plugin instanceof IPluggable)
                _scripts.put(name, (IPluggable)plugin);
            else
                _plugins.put(name, plugin);
        }
    }
}
