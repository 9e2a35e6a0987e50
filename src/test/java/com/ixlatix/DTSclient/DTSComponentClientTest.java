package com.ixlatix.DTSclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import biz.eltatec.DTSclient.ProgramRun;
import biz.eltatec.DTSclient.ServerRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DTSComponentClientTest {
	private static ServerRun server;

	@BeforeClass
	public static void startStandIn() throws Exception {
		server = new ServerRun( "pool:pool", "queue:q1", "queue:q2", "engine:TRANSLATE", "dictionary:dict" );
	}

	@AfterClass
	public static void stopStandIn() {
		server.stop();
	}

	private static ProgramRun command( String component, String name, String command ) throws Exception {
		// Empties the log, so the checks after this call see only this run's lines.
		server.logged();
		return( ProgramRun.run( null, DTSComponentClient.class, server.url(), component, name, command ) );
	}

	@Test
	public void pingsANamedPoolAndExtension() throws Exception {
		ProgramRun r = command( "pool", "pool", "ping" );
		assertEquals( r.output.toString(), 0, r.exitCode );
		assertTrue( r.output.toString(), r.printed( "Command executed." ) );
		assertTrue( server.logged().contains( "pool pool: ping" ) );
		r = command( "dictionary", "dict", "ping" );
		assertTrue( r.output.toString(), r.printed( "Command executed." ) );
		assertTrue( server.logged().contains( "dictionary dict: ping" ) );
	}

	@Test
	public void wildcardPingsEveryInstanceOfTheKind() throws Exception {
		// "_" stands for every instance of the kind, so both registered queues get the ping.
		ProgramRun r = command( "queue", "_", "ping" );
		assertTrue( r.output.toString(), r.printed( "Command executed." ) );
		String log = server.logged();
		assertTrue( log, log.contains( "queue q1: ping" ) && log.contains( "queue q2: ping" ) );
	}

	@Test
	public void unknownNameIsNotFound() throws Exception {
		ProgramRun r = command( "pool", "nope", "ping" );
		// An unknown name ends with exit code 2 and "Component not found.".
		assertEquals( 2, r.exitCode );
		assertTrue( r.output.toString(), r.printed( "Component not found." ) );
	}

	@Test
	public void shutdownTakesTheComponentOutOfTheRepository() throws Exception {
		ProgramRun r = command( "engine", "TRANSLATE", "shutdown" );
		assertTrue( r.output.toString(), r.printed( "Command executed." ) );
		assertTrue( server.logged().contains( "engine TRANSLATE: shutdown (Shutdown by DTSComponentClient)" ) );
		// TRANSLATE is now out of the repository, so addressing it by name fails like an unknown
		// name.
		r = command( "engine", "TRANSLATE", "ping" );
		assertEquals( 2, r.exitCode );
		// No engine is left, so the wildcard matches nothing; that case has its own exit code, 10.
		r = command( "engine", "_", "ping" );
		assertEquals( 10, r.exitCode );
		assertTrue( r.output.toString(), r.printed( "Instance _ of component engine not found." ) );
	}
}
