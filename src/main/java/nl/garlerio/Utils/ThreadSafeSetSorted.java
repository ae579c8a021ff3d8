package nl.garlerio.Utils;

import java.util.concurrent.ConcurrentSkipListSet;

/**
 * <h1> ThreadSafeSetSorted </h1>
 * 
 *<p> This is a simple thread safe sorted set. </p>
 * @param <V> The type of value to store in the set.
 *
 **********************************************************************************/
public class ThreadSafeSetSorted<V> extends ConcurrentSkipListSet<V>
{

}
