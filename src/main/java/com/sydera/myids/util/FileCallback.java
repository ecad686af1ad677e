package com.sydera.myids.util;

import java.io.File;

/**
 * A handler for file events.
 */
public class FileCallback
{

	/**
	 * Does nothing by default.
	 */
	public void onFilesReceived( String[] names, String requestId, String targetUser, File file )
	{

	}

}
