/*
 * Wraps a ConcurrentHashMap with lookups and removals that throw NoSuchElementException for a
 * missing key instead of returning null. It also has a copy constructor and a key-value string
 * form built through KeyValueString.
 */
package nl.garlerio.Utils;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <h1>ThreadSafeMap</h1>
 * 
 * <p>This is a simple thread safe map.</p>
 * 
 * @param <K> Class type of map keys.
 * @param <V> Class type of values held within the map.
 *
 ****************************************************************************************/
public class ThreadSafeMap<K, V> extends ConcurrentHashMap<K, V> 
{

	// ------------------------------------------------------------------------
	
	public ThreadSafeMap() 
	{
		super();
	}
	
	// ------------------------------------------------------------------------
	
	public ThreadSafeMap(ThreadSafeMap<K, V> copy_of_ts_map_in) 
	{
		super();
		// Copies every entry of the given map into this new, empty map, so later puts or removes
		// on either map do not show in the other.
		super.putAll(copy_of_ts_map_in);
		
	}
	
	// ------------------------------------------------------------------------
	
	public V getValue(Object key) throws NoSuchElementException
	{
		if(super.containsKey(key) ) 
		{ 
			return super.get(key);
		}
		else
		{
			// A null key never reaches this message, because ConcurrentHashMap's containsKey
			// throws NullPointerException for it first.
			throw new NoSuchElementException("Could not locate a reference to [" + 
														key.toString() + "]");
		}
	}
	
	// ------------------------------------------------------------------------
	
	public V removeEntry(Object key) throws NoSuchElementException
	{
		if(super.containsKey(key) ) 
		{ 
			return super.remove(key);
		}
		else
		{
			throw new NoSuchElementException("Could not locate a reference to [" + 
														key.toString() + "]");
		}
	}
	
	// ------------------------------------------------------------------------
	
	@Override
	public String toString()
	{
		KeyValueString ts_kvs = new KeyValueString();
		
		// Entries come out in the hash map's iteration order, not in insertion or key order.
		for(Map.Entry<K, V> entry : super.entrySet())
		{
		    ts_kvs.append(entry.getKey().toString(), entry.getValue());
		}
		return ts_kvs.toString();
	}


}
