package nl.garlerio.Utils;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * 
 * 
 * <h1>ThreadSafeQueue</h1>
 * 
 * <p>This queue can be used for passing data between two threads. 
 * On one side of the queue data is inserted with the queue.offer method,
 * and on the other side a reference can be retrieved with the queue.poll method. 
 * 
 * @param <V> The type of value to store in the queue.
 *
 **********************************************************************************/
public class ThreadSafeQueue<V> extends LinkedBlockingQueue<V>
{
	

}
