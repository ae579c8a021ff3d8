/*
 * Runs one address probe on its own thread with a fixed 3-second connect timeout, then raises a
 * volatile finished flag that PassThroughServerInstanceManager polls from its own thread.
 */
package com.ixtetra.PassThroughClientLibrary;

import nl.garlerio.Utils.LogOutput;

public class PassThroughServerInstanceAnalyzerThread extends Thread {
	private PassThroughServerInstanceAddress m_pass_through_server_instance_address;
	private int m_timeout;
	private volatile boolean m_finished;
	
	public PassThroughServerInstanceAnalyzerThread(PassThroughServerInstanceAddress pass_through_server_instance_address){
		m_pass_through_server_instance_address = pass_through_server_instance_address;
		m_timeout = 3000; // 3 seconds
		m_finished = false;
	}
	
	public boolean isFinished(){
		return m_finished;
	}
	
	public PassThroughServerInstanceAddress getPassThroughServerInstanceAddress(){
		return m_pass_through_server_instance_address;
	}
	
	public void run(){
		
		m_pass_through_server_instance_address.detectRoundTripTime(m_timeout);
		
		try{
			while(!Thread.currentThread().isInterrupted() && !m_pass_through_server_instance_address.isFinished()) Thread.sleep(100);
		}catch(InterruptedException ie){
			LogOutput.debugln("PassThroughServerInstanceAnalyzerThread interrupted");
		}
		
		m_finished = true;
	}
}
