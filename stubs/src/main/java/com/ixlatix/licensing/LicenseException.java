package com.ixlatix.licensing;

/** Stand-in for the licensing library: a refused or failed licence operation. */
public class LicenseException extends Exception {
	public LicenseException( String message ) {
		super( message );
	}
}
