package com.ixlatix.licensing;

/** Stand-in for the licensing library: what a listener is told about a licence. */
public class LicenseEvent {
}
