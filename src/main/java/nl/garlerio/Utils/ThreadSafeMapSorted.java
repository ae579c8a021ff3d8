package nl.garlerio.Utils;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * <h1> ThreadSafeMapSorted </h1>
 * 
 *<p> This is a simple thread safe sorted map. </p>
 * @param <K> Class type of map keys.
 * @param <V> Class type of values held within the map.
 *
 *************************************************************************************/
public class ThreadSafeMapSorted<K, V>  extends ConcurrentSkipListMap<K, V>
{	
	/**
	 * A missing key throws NoSuchElementException. A null key or one not comparable to the stored
	 * keys throws from containsKey.
	 */
	public V getValue(Object key) throws NoSuchElementException
	{
		if(super.containsKey(key) ) 
		{ 
			return super.get(key);
		}
		else
		{
			throw new NoSuchElementException("Could not locate a reference to [" + 
														key.toString() + "]");
		}
	}
	
	// ------------------------------------------------------------------------
	
	public V removeEntry(Object key) throws NoSuchElementException
	{
		// A missing key throws instead of returning null, as remove would.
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
		
		// Entries appear in ascending key order.
		for(Map.Entry<K, V> entry : super.entrySet())
		{
		    ts_kvs.append(entry.getKey().toString(), entry.getValue());
		}
		return ts_kvs.toString();
	}
	
}
