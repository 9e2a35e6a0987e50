package biz.eltatec.DTS.util;

import biz.eltatec.DTS.core.repositories.DtsRepository;
import biz.eltatec.DTS.core.repositories.DtsRepositoryHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.omg.CORBA.ORB;

/**
 * Stand-in for the system's util class: finds the repository through the IOR published at a URL.
 */
public class Utils {
	private static final Utils instance = new Utils();
	private URL repositoryURL;

	public static Utils getInstance() {
		return( instance );
	}

	public synchronized void setRepositoryURL( URL url ) {
		this.repositoryURL = url;
	}

	/**
	 * Reads the repository's IOR from the first line at the URL set and narrows it. The IOR is
	 * read anew on every call, so the flag asking for a fresh lookup changes nothing here.
	 */
	public synchronized DtsRepository getRepository( ORB orb, boolean refresh ) throws IOException {
		if( repositoryURL == null ) {
			throw new IOException( "No repository URL set." );
		}
		String ior;
		try( BufferedReader in = new BufferedReader( new InputStreamReader( repositoryURL.openStream(), "US-ASCII" ) ) ) {
			ior = in.readLine();
		}
		if( ior == null ) {
			throw new IOException( "No IOR at " + repositoryURL );
		}
		return( DtsRepositoryHelper.narrow( orb.string_to_object( ior.trim() ) ) );
	}
}
