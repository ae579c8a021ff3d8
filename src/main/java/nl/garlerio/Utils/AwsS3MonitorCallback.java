/*
 * Receives each check's outcome: downloadedFile with the stored file, otherwise noChanges.
 */
package nl.garlerio.Utils;

import java.io.File;

public 
interface AwsS3MonitorCallback 
{

	void downloadedFile(File source_file);
	
	void noChanges();
	
}
