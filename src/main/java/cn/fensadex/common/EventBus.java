/*
 * Delivers events by reflection to the objects registered with one shared instance. For each post,
 * it walks every subscriber's class chain up to, but not including, Object. It invokes each
 * declared single-parameter @Subscriber method whose parameter type the event is an instance of,
 * so a handler for a supertype also receives subtypes. A failing handler is logged, and the
 * remaining handlers still run.
 */
package cn.fensadex.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus. post(event) calls, on the posting thread, every registered object's
 * methods marked @Subscriber (private ones too) whose one parameter accepts the event.
 */
public class EventBus
{
    /**
     * Runtime retention is what lets isAnnotationPresent see the mark while post runs.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface Subscriber
    {
    }

    private static EventBus _shared = new EventBus();
    /**
     * Copy-on-write, so registering or unregistering inside a handler does not disturb a post
     * already looping over the list.
     */
    private List<Object> _subscribers = new CopyOnWriteArrayList<Object>();

    public static EventBus shared()
    {
        return _shared;
    }

    /**
     * Registering the same object twice keeps one entry.
     */
    public void register(Object subscriber)
    {
        if (subscriber != null && !_subscribers.contains(subscriber))
            _subscribers.add(subscriber);
    }

    public void unregister(Object subscriber)
    {
        _subscribers.remove(subscriber);
    }

    public void post(Object event)
    {
        if (event == null)
            return;
        for (Object subscriber : _subscribers)
        {
            for (Class<?> cls = subscriber.getClass(); cls != null && cls != Object.class; cls = cls.getSuperclass())
            {
                for (Method method : cls.getDeclaredMethods())
                {
                    Class<?>[] types = method.getParameterTypes();
                    if (types.length == 1 && types[0].isInstance(event) && method.isAnnotationPresent(Subscriber.class))
                    {
                        try {
                            // Needed so that private handler methods can be invoked.
                            method.setAccessible(true);
                            method.invoke(subscriber, event);
                        } catch (Exception e) {
                            CommonTool.log(android.util.Log.ERROR, "EventBus.post: " + e);
                        }
                    }
                }
            }
        }
    }
}
