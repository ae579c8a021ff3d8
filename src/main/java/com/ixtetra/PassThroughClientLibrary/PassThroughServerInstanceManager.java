/*
 * Turns a packed list of 6-byte server endpoints into analyzer threads, each wrapping one
 * PassThroughServerInstanceAddress. getFastestPassThroughServerInstanceAddress starts every
 * thread, polls their finished flags every 100 ms until all report done, then picks the reachable
 * address with the lowest round trip time. getFailedPassThroughServerInstanceAddresses reports the
 * finished entries whose probe failed.
 */
package com.ixtetra.PassThroughClientLibrary;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import nl.garlerio.Utils.Conversion;
import nl.garlerio.Utils.LogOutput;
import nl.garlerio.Utils.ThreadSafeList;

public class PassThroughServerInstanceManager {

	private ThreadSafeList<PassThroughServerInstanceAnalyzerThread> m_psi_analyzer_thread_list;
	
	public PassThroughServerInstanceManager(ThreadSafeList<PassThroughServerInstanceAnalyzerThread> psi_analyzer_thread_list){ 
		m_psi_analyzer_thread_list = psi_analyzer_thread_list;
	}
	
	public PassThroughServerInstanceManager(){ 
		this(new ThreadSafeList<PassThroughServerInstanceAnalyzerThread>());
	}
	
	public PassThroughServerInstanceManager(DataInputStream data_stream) throws IOException {
		this();
		
		// Reads 6-byte entries while bytes remain; a trailing fragment shorter than 6 bytes makes
		// readInt or readShort throw EOFException.
		while(data_stream.available() > 0){
			int ip_address_v4 = Conversion.toggleEndian(data_stream.readInt());
			short port = Conversion.toggleEndian(data_stream.readShort());
			
			PassThroughServerInstanceAddress pass_through_server_instance_address = new PassThroughServerInstanceAddress(ip_address_v4, port);
			
			// Entries beyond ClientDefines.CLIENT_REDIRECT_LIST_SIZE are still read, so the whole
			// stream is consumed, but they are dropped with a warning.
			if(m_psi_analyzer_thread_list.size() < ClientDefines.CLIENT_REDIRECT_LIST_SIZE)
				m_psi_analyzer_thread_list.add(new PassThroughServerInstanceAnalyzerThread(pass_through_server_instance_address));
			else
				LogOutput.warningln("Maximum socket addresses reached. Skip further addresses");
		}
	}
	
	public PassThroughServerInstanceManager(byte[] pass_through_server_instance_addresses_bytes) throws IOException {
		this(new DataInputStream(new ByteArrayInputStream(pass_through_server_instance_addresses_bytes)));
	}
	
	/**
	 * Only threads that have finished are checked, so calling this before probing ends can return
	 * fewer entries than will finally fail.
	 */
	public ThreadSafeList<PassThroughServerInstanceAddress> getFailedPassThroughServerInstanceAddresses(){
		ThreadSafeList<PassThroughServerInstanceAddress> failed_pass_through_server_instance_addresses = new ThreadSafeList<>();
		
		for(PassThroughServerInstanceAnalyzerThread pass_through_server_instance_analyzer_thread : m_psi_analyzer_thread_list)
			if(pass_through_server_instance_analyzer_thread.isFinished() && pass_through_server_instance_analyzer_thread.getPassThroughServerInstanceAddress().getFailure())
				failed_pass_through_server_instance_addresses.add(pass_through_server_instance_analyzer_thread.getPassThroughServerInstanceAddress());
		
		return failed_pass_through_server_instance_addresses;
	}
	
	public ThreadSafeList<PassThroughServerInstanceAnalyzerThread> getPassThroughServerInstanceAddresses(){
		return m_psi_analyzer_thread_list;
	}
	
	public PassThroughServerInstanceAddress getFastestPassThroughServerInstanceAddress() throws ClientException, InterruptedException {
		PassThroughServerInstanceAddress fastest_address = new PassThroughServerInstanceAddress();
		
		// With exactly one entry no probe runs, and the single address is returned as-is with
		// round trip time -1. An empty list takes this branch, starts nothing, and ends in the
		// ClientException below.
		if(m_psi_analyzer_thread_list.size() != 1){
			int thread_count = 0;
			int thread_finished_count = 0;
			
			// at first, start the threads
			for(PassThroughServerInstanceAnalyzerThread analyzer_thread : m_psi_analyzer_thread_list){
				// Thread.start may be called only once per thread, so this branch can run only
				// once per manager.
				analyzer_thread.start();
				thread_count++;
			}
			
			
			// then wait until they are finished
			while(true){
				
				thread_finished_count = 0;
				
				for(PassThroughServerInstanceAnalyzerThread analyzer_thread : m_psi_analyzer_thread_list){
					if(analyzer_thread.isFinished())
						thread_finished_count++;
				}
				
				if(thread_count == thread_finished_count)
					break;
				
				Thread.sleep(100);
			}
			
			// find fastest address
			for(PassThroughServerInstanceAnalyzerThread analyzer_thread : m_psi_analyzer_thread_list){
				// The first reachable entry replaces the -1 placeholder, and after that a later
				// entry wins only if it is strictly faster, so ties keep the earlier one. E.g. 40
				// ms, failed, 25 ms gives 40 as the default and then 25.
				if( fastest_address.getRoundTripTime() == -1 && !analyzer_thread.getPassThroughServerInstanceAddress().getFailure()){
					fastest_address = analyzer_thread.getPassThroughServerInstanceAddress();
					
					LogOutput.verboseln("DEFAULT fastest_address set to ["+fastest_address.toString()+"] ["+fastest_address.getRoundTripTime()+"ms]");
				}
				
				if(!analyzer_thread.getPassThroughServerInstanceAddress().getFailure() && analyzer_thread.getPassThroughServerInstanceAddress().getRoundTripTime() < fastest_address.getRoundTripTime())
					fastest_address = analyzer_thread.getPassThroughServerInstanceAddress();
			}
			
			// A value still at -1 means every probe failed or there were no entries.
			if(fastest_address.getRoundTripTime() < 0){
				throw new ClientException("No fastest PassThroughServerInstanceAddress found");
			}
		}
		else{
			fastest_address = m_psi_analyzer_thread_list.firstElement().getPassThroughServerInstanceAddress();
		}

		LogOutput.verboseln("Fastest address ["+fastest_address.toString()+"] with round trip time ["+fastest_address.getRoundTripTime()+"]");
		
		return fastest_address;
	}
}
