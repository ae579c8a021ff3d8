package nl.garlerio.Utils;

import java.util.Collection;
import java.util.Vector;

/**
 * <h1> ThreadSafeList </h1>
 * 
 *<p> This is a simple thread safe list. </p>
 * @param <E> The type to store in the list.
 *
 *****************************************************************************/
public class ThreadSafeList<E> extends Vector<E> 
{
	// ------------------------------------------------------------------------
	
    public ThreadSafeList() 
    {
        // Every Vector method synchronizes on the list itself. Sequences of calls need the caller
        // to lock the list.
        super();
    }
    
    // ------------------------------------------------------------------------
    
    public ThreadSafeList(Collection<? extends E> source) 
    {
        // Copies the elements in the source's iteration order.
        super(source);
    }
    
    // ------------------------------------------------------------------------
    
    /**
     *  Use this to allow call backward compatibility to String containers.
     */
    public boolean append(E s) 
    {
        // Always returns true, as Vector.add does.
        return add(s);
    }

	// ------------------------------------------------------------------------
    
}
