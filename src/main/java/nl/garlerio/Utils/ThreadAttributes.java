package nl.garlerio.Utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * 
 * <h1>ThreadAttributes</h1>
 * 
 * <p>When a thread pool is used the attributes of the instance which instantiates 
 * the pool are not inherited by all threads of the pool. You can use this, as to 
 * an instance method, to set and retrieve thread attributes. These attributes will
 * be available to all other methods called during the threads operation.
 * </p>
 * 
 ************************************************************************************/
public class ThreadAttributes 
{	
    /**
     * A thread created by another thread inherits a reference to its parent's map, not a copy.
     * Pool threads inherit from the thread that created them, not from the one submitting work.
     */
    private static InheritableThreadLocal<Map<String,String>> gbl_thread_attributes = 
		    new InheritableThreadLocal<Map<String,String>>()  
		    {
		            @Override protected Map<String,String> initialValue()
		            {
		                Map<String,String> map = new HashMap<String,String>();
		                // Records which thread created this map; set() compares it with the
		                // current thread to detect an inherited map.
		                map.put("thread_id_owner", String.valueOf(Thread.currentThread().getId()));
		                return map;
		            }
		    }; 
	    
		// ------------------------------------------------------------------------
	    public static String get(String name) 
	    {
	    
	        String val = gbl_thread_attributes.get().get(name); 
	    
	        // A missing attribute yields an empty string, never null.
	        return val == null ? new String() : val; 
	    }

		// ------------------------------------------------------------------------
	    public static void set(String name, String val) 
	    {
	        // An inherited map is copied before the first write, so the parent thread's map stays untouched.
	        if(!Objects.equals(gbl_thread_attributes.get().get("thread_id_owner"), 
	        		            String.valueOf(Thread.currentThread().getId())))
	        {
	          gbl_thread_attributes.set(new HashMap<>(gbl_thread_attributes.get()));
	        }
	    	
	        gbl_thread_attributes.get().put(name, val);
	        
	    }

		// ------------------------------------------------------------------------
	    public static void remove(String name)
	    {
	        // set() first gives an inherited map its own copy, so the parent thread's map keeps the attribute.
	        if(gbl_thread_attributes.get().containsKey(name)) { set(name, null); gbl_thread_attributes.get().remove(name); }
	    }
	  
}
