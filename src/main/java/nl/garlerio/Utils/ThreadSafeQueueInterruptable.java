/*
 * Blocking queue that records which threads are waiting in poll or take, so another thread can
 * wake them all with interruptConsumerThreads. Each waiting call registers its thread by id with a
 * use count before blocking. It unregisters the thread in a finally block once the call returns or
 * throws.
 */
package nl.garlerio.Utils;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/***********************************************************
 * 
 * Queue which keeps track of the threads waiting on it,
 * so these consumer threads can be interrupted.
 *
 ***********************************************************/
public class ThreadSafeQueueInterruptable<V> extends ThreadSafeQueue<V>
{
	private class ConsumerThreadReference
	{
		public int reference_count = 0;
		public Thread consumer_thread = null;
	}
	
	private ThreadSafeMap<Long, ConsumerThreadReference> m_consumer_threads = 
							new ThreadSafeMap<>();
	
	// ------------------------------------------------------------------------
	
	private synchronized void addConsumer(Thread read_thread)
	{
		ConsumerThreadReference ref = m_consumer_threads.get(read_thread.getId());
		
		if(ref == null)
		{
			ref = new ConsumerThreadReference();
		}
		
		ref.reference_count +=1;
		ref.consumer_thread = read_thread;
		
		m_consumer_threads.put(read_thread.getId(), ref);
	}
	
	// ------------------------------------------------------------------------
	
	private synchronized void removeConsumer(Thread read_thread)
	{
		ConsumerThreadReference ref = m_consumer_threads.get(read_thread.getId());
		
		if(ref == null) return;
		
		ref.reference_count -=1;
		
		if(ref.reference_count <= 0) m_consumer_threads.remove(read_thread.getId());
	}
	
	// ------------------------------------------------------------------------
	
	@Override
	public V poll(long timeout_in, TimeUnit timeunit_in) throws InterruptedException
	{
		// addConsumer holds this queue's monitor only while the count changes and releases it
		// before the thread blocks in the base queue, so interruptConsumerThreads can still run
		// meanwhile.
		addConsumer(Thread.currentThread());
		
		try {
			return super.poll(timeout_in, timeunit_in);
		} finally {
			removeConsumer(Thread.currentThread());
		}
	}
	
	// ------------------------------------------------------------------------
	
	@Override 
	public V take() throws InterruptedException
	{
		addConsumer(Thread.currentThread());
		
		try {
			return super.take();
		} finally {
			removeConsumer(Thread.currentThread());
		}
	}
	
	// ------------------------------------------------------------------------
	
	public synchronized void interruptConsumerThreads()
	{
		Iterator<Map.Entry<Long, ConsumerThreadReference>> iter = 
				m_consumer_threads.entrySet().iterator(); 
				
		while(iter.hasNext())
		{
		   Map.Entry<Long, ConsumerThreadReference> entry = iter.next();
	       // Interrupting a thread blocked in the base poll or take makes that call throw
	       // InterruptedException.
	       entry.getValue().consumer_thread.interrupt();
	       
	       // Removing the entry here means the interrupted thread's finally block finds no entry
	       // and returns early in removeConsumer.
	       iter.remove();  // Remove data from map.
		}
	}
	
	// ------------------------------------------------------------------------
	
}
