package kotlinx.coroutines.internal;

import java.lang.reflect.Constructor;

/**
 * Stand-in for the anonymous ClassValue inside kotlinx-coroutines' ClassValueCtorCache, which Java
 * source cannot name. get(Class) computes a class's constructors once and caches them per class.
 */
public final class ClassValueCtorCache$cache$1 extends ClassValue<Constructor<?>[]>
{
    @Override
    protected Constructor<?>[] computeValue(Class<?> type)
    {
        return type.getConstructors();
    }
}
