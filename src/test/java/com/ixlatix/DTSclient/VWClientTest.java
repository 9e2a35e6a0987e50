package com.ixlatix.DTSclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.eltatec.DTSclient.ProgramRun;

import org.junit.Test;

public class VWClientTest {
	@Test
	public void mainWithoutTwoArgumentsPrintsUsage() throws Exception {
		ProgramRun r = ProgramRun.run( null, VWClient.class, "GERMAN-ENGLISH" );
		assertTrue( r.output.toString(), r.printed( "Usage: args[0] is the translation direction" ) );
	}

	@Test
	public void mainStaysBehindTheLicenceCheck() throws Exception {
		ProgramRun r = ProgramRun.run( null, VWClient.class, "GERMAN-ENGLISH", "Hallo Welt" );
		assertTrue( r.output.toString(), r.printed( "Error: com.ixlatix.licensing.LicenseException" ) );
		assertFalse( r.output.toString(), r.printed( "Hallo Welt" ) );
	}
}
