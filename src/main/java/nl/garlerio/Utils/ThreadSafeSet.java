package nl.garlerio.Utils;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 
 * <h1>ThreadSafeSet</h1>
 * 
 * <p>This is a simple wrapping for thread safe container, setup for set usage.</p>
 * 
 * @param <V> The type of value to store in the set.
 *
 ***************************************************************************************/

public class ThreadSafeSet<V> extends CopyOnWriteArraySet<V> 
{

}
