package com.ixlatix.licensing;

import java.io.File;

/**
 * Stand-in for the licensing library's licence. checkout() stands for the licence server, which
 * is not here: it always refuses.
 */
public class License {
	private final File file;
	private final String feature;

	License( File file, String feature, LicenseListener listener ) {
		this.file = file;
		this.feature = feature;
	}

	public void checkout() throws LicenseException {
		throw new LicenseException( "No licence server: feature " + feature + " (" + file + ") refused." );
	}

	/** Nothing was checked out, so nothing is released. */
	public void checkin() throws LicenseException {
	}
}
