package com.ixlatix.licensing;

/** Stand-in for the licensing library: told when a checked-out licence is lost. */
public interface LicenseListener {
	void licenseLost( LicenseEvent event );
}
