package com.ixlatix.licensing;

import java.io.File;

/** Stand-in for the licensing library's entry point: hands out licences, never checked out. */
public class LicenseManager {
	private static final LicenseManager manager = new LicenseManager();

	public static LicenseManager getManager() {
		return( manager );
	}

	public License getLicense( File licenseFile, String feature, LicenseListener listener ) {
		return( new License( licenseFile, feature, listener ) );
	}
}
