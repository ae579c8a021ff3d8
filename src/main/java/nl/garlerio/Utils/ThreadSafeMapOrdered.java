/*
 * Keeps a concurrent hash map and, beside it, a record of insertion order, so entries, values and
 * keys can be read back in the order they were last put. Each put takes the next number from a
 * counter and files an immutable key-value snapshot under it in a sorted map. A second map links
 * each key to its current number, and remove and clear keep both records in step with the base
 * map.
 */
package nl.garlerio.Utils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**************************************************************************************************
 * 
 * <h1>ThreadSafeMapOrdered</h1>
 * 
 * <p>This is a simple thread safe map that maintains an ordered list of the 
 *    entries inserted and their associated lookup indexes.</p>
 * 
 * @param <K> Class type of map keys.
 * @param <V> Class type of values held within the map.
 *
 *******************************************************************************************/
public class ThreadSafeMapOrdered<K, V> extends ThreadSafeMap<K, V> 
{
	/**
	 * Maps each insertion number to its entry snapshot; the sorted keys give the order used by
	 * entrySet, values and keySetOrdered.
	 */
	private ThreadSafeMapSorted<Integer, Map.Entry<K, V>> m_insert_order = 
			 new ThreadSafeMapSorted<Integer, Map.Entry<K,V>>();
	
	/**
	 * Holds the current insertion number of each key, used to find and drop its old snapshot.
	 */
	private ThreadSafeMap<K, Integer> m_insert_lookup = 
			 new ThreadSafeMap<K, Integer>();
	
	private AtomicInteger m_insert_counter = new AtomicInteger(0);
	
	// ------------------------------------------------------------------------
	
	@Override
	public Set<Map.Entry<K, V>> entrySet()
	{
		ThreadSafeSet<Map.Entry<K,V>> ts_set = new ThreadSafeSet<Map.Entry<K,V>>();
		
		ts_set.addAll(m_insert_order.values());
		
		return ts_set;
	}
	
	// ------------------------------------------------------------------------
	
	@Override
	public synchronized V put(K key, V value)
	{
		int insert_index = m_insert_counter.getAndIncrement();
		
		m_insert_order.put(insert_index, new AbstractMap.SimpleImmutableEntry<K,V>(key, value));
		Integer old_index = m_insert_lookup.put(key, insert_index);
		// Re-putting an existing key drops its old slot, so the key moves to the end: put a, put
		// b, put a gives a the number 2 and b the number 1, read back as b then a.
		if(old_index != null) m_insert_order.remove(old_index);
		
		return super.put(key, value);
	}
	
	// ------------------------------------------------------------------------
	
	@Override
	public void putAll(Map<? extends K, ? extends V> map_in)
	{
		// Each entry goes through put, so it gets its own number in the iteration order of the
		// given map.
		for(Map.Entry<? extends K, ? extends V>  e : map_in.entrySet())
		{
			put(e.getKey(), e.getValue());
		}
	}
	
	// ------------------------------------------------------------------------
	
	@Override
	public synchronized V remove(Object key)
	{
		// A missing key has no index and removes nothing; the base map then returns null.
		Integer remove_index = m_insert_lookup.get(key);
		
		if(remove_index != null) m_insert_order.remove(remove_index);
		m_insert_lookup.remove(key);
		
        return super.remove(key);
	}
	
	// ------------------------------------------------------------------------
	
	@Override
	public synchronized void clear()
	{
		m_insert_order.clear();
		m_insert_lookup.clear();
		// The counter is not reset, so numbering after a clear continues from where it stopped.
		super.clear();
	}
	
	// ------------------------------------------------------------------------
	
	@Override
	public Collection<V> values()
	{
		// A list, so two keys with equal values yield one element each.
		ArrayList<V> values_ordered = new ArrayList<>();
		
		for(Map.Entry<K,V> entry : m_insert_order.values())
		{
			values_ordered.add(entry.getValue());
		}
		
		return values_ordered;
	}
	
	// ------------------------------------------------------------------------
	
	public Set<K> keySetOrdered()
	{
		LinkedHashSet<K> keys_ordered = new LinkedHashSet<>();
	
		for(Map.Entry<K,V> entry : m_insert_order.values())
		{
			keys_ordered.add(entry.getKey());
		}
	
		return keys_ordered;
	}
	// ------------------------------------------------------------------------
	
	@Override
	public String toString()
	{
		KeyValueString ts_kvs = new KeyValueString();
		
		// super.entrySet() is the base hash map's view, so this string follows hash order, not
		// insertion order.
		for(Map.Entry<K, V> entry : super.entrySet())
		{
		    ts_kvs.append(entry.getKey().toString(), entry.getValue());
		}
		return ts_kvs.toString();
	}


}
