/*
 * Forwards a class lookup to the given coroutine cache object and returns whatever its get call
 * yields.
 */
package nl.garlerio.Utils;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

public final class ClassValueCtorCacheHelper
{
    public static Object get(ClassValueCtorCache$cache$1 cache, Class klass)
    {
        return cache.get(klass);
    }
}
