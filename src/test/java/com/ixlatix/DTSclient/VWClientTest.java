package com.ixlatix.DTSclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.eltatec.DTS.util.Utils;
import biz.eltatec.DTSclient.ProgramRun;
import biz.eltatec.DTSclient.ServerRun;

import com.ixlatix.licensing.License;
import com.ixlatix.licensing.LicenseManager;

import java.io.File;
import java.net.URL;

import org.junit.Test;

public class VWClientTest {
	@Test
	public void mainWithoutTwoArgumentsPrintsUsage() throws Exception {
		ProgramRun r = ProgramRun.run( null, VWClient.class, "GERMAN-ENGLISH" );
		assertTrue( r.output.toString(), r.printed( "Usage: args[0] is the translation direction" ) );
	}

	@Test
	public void mainStaysBehindTheLicenceCheck() throws Exception {
		// The licence is refused before any translating, so the input text must never appear in
		// the output.
		ProgramRun r = ProgramRun.run( null, VWClient.class, "GERMAN-ENGLISH", "Hallo Welt" );
		assertTrue( r.output.toString(), r.printed( "Error: com.ixlatix.licensing.LicenseException" ) );
		assertFalse( r.output.toString(), r.printed( "Hallo Welt" ) );
	}

	private static VWClient connect( ServerRun server ) throws Exception {
		// The licence is never checked out here, and the stub licence only stores the file and
		// feature, so vwclient.lf need not exist.
		License license = LicenseManager.getManager().getLicense( new File( "vwclient.lf" ), "VW-CLIENT", null );
		// Utils is one static instance for the whole JVM, so each test must set its own server's
		// URL before connecting.
		Utils.getInstance().setRepositoryURL( new URL( server.url() ) );
		return( new VWClient( "pool", license ) );
	}

	@Test
	public void translateTextReturnsTheEngineOutput() throws Exception {
		ServerRun server = new ServerRun( "pool:pool", "engine:TRANSLATE-TEXT" );
		try {
			VWClient client = connect( server );
			assertEquals( "Hallo Welt", client.translateText( "Hallo Welt", "GERMAN-ENGLISH" ) );
			// "Hallo Welt" is 10 bytes. For GERMAN-ENGLISH the task carries 4 input parameters;
			// the next call, GERMAN-HUNGARIAN, carries 14 with the 9-byte "Guten Tag".
			assertTrue( server.logged().contains( "service TRANSLATE-TEXT state TS_DONE inputs 4 INPUT 10 bytes" ) );
			assertEquals( "Guten Tag", client.translateText( "Guten Tag", "GERMAN-HUNGARIAN" ) );
			assertTrue( server.logged().contains( "service TRANSLATE-TEXT state TS_DONE inputs 14 INPUT 9 bytes" ) );
			client.destroy();
		} finally {
			server.stop();
		}
	}

	@Test
	public void translateTextWithNoEngineGivesEmptyText() throws Exception {
		// Only a pool is registered, so the task stays TS_ERROR and translateText gives an empty
		// string, not an exception.
		ServerRun server = new ServerRun( "pool:pool" );
		try {
			VWClient client = connect( server );
			assertEquals( "", client.translateText( "Hallo Welt", "GERMAN-ENGLISH" ) );
			assertTrue( server.logged().contains( "service TRANSLATE-TEXT state TS_ERROR inputs 4" ) );
			client.destroy();
		} finally {
			server.stop();
		}
	}
}
