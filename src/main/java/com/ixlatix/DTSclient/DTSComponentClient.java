/*
 * Command-line tool that connects to a component repository over CORBA and runs a ping or shutdown
 * command on one named instance, or on every instance, of a component kind. main reads four
 * positional arguments and initializes the ORB. It stores the ORB and the repository handle in
 * static fields, which the name-based executeCommand then uses to resolve instances. That overload
 * hands each resolved object to the object-based overload, which narrows it and issues the
 * command. The exit status separates setup failure (1), NotFound (2), DTSException (3) and a
 * failed or empty execution (10).
 */
package com.ixlatix.DTSclient;

import biz.eltatec.DTS.core.DTSComponent;
import biz.eltatec.DTS.core.DTSComponentHelper;
import biz.eltatec.DTS.core.DTSException;
import biz.eltatec.DTS.core.repositories.Binding;
import biz.eltatec.DTS.core.repositories.DtsRepository;
import biz.eltatec.DTS.core.repositories.NotFound;
import biz.eltatec.DTS.util.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.omg.CORBA.ORB;

/** 
 * Sample client that demonstrates usage of DTSComponent functions.
 */
public class DTSComponentClient {
	/**
	 * Assigned once by main before any executeCommand call; the name-based lookup dereferences
	 * repo without a null check.
	 */
	static ORB orb = null;
	static DtsRepository repo = null;

	/**
	 * Execute command on a component specified by name.
	 */
	static boolean executeCommand( String component, String name, String command ) throws NotFound, DTSException {
		ArrayList l = new ArrayList();

		boolean allSuccessful = true;
		// "_" is the wildcard that collects every listed binding of the kind; any other name takes
		// the single-lookup branch, where a missing instance surfaces as NotFound instead.
		if( name.equals( "_" ) ) {
			// find all instances of the component
			Binding[] bl;
			if( component.equalsIgnoreCase( "pool" ) ) {
				bl = repo.listPools();
				for( int i = 0; i < bl.length; i++ ) {
					l.add( bl[i].obj );
				}
			} else if( component.equalsIgnoreCase( "queue" ) ) {
				bl = repo.listQueues();
				for( int i = 0; i < bl.length; i++ ) {
					l.add( bl[i].obj );
				}
			} else if( component.equalsIgnoreCase( "engine" ) ) {
				bl = repo.listEngines();
				for( int i = 0; i < bl.length; i++ ) {
					l.add( bl[i].obj );
				}
			} else {
				// otherwise, treat as an extension
				bl = repo.listExtensions( component );
				for( int i = 0; i < bl.length; i++ ) {
					l.add( bl[i].obj );
				}
			}
		} else {
			// no wildcard; just find the particular component
			if( component.equalsIgnoreCase( "pool" ) ) {
				l.add( repo.findPool( name ) );
			} else if( component.equalsIgnoreCase( "queue" ) ) {
				l.add( repo.findQueue( name ) );
			} else if( component.equalsIgnoreCase( "engine" ) ) {
				l.add( repo.findEngine( name ) );
			} else {
				// otherwise, treat as an extension
				l.add( repo.findExtension( name ) );
			}
		}

		// if list is empty, then nothing was found
		if( l.size() == 0 ) {
			// Only a wildcard lookup with zero bindings reaches here, because the single-name
			// branch always adds exactly one element.
			System.out.println( "Instance " + name + " of component " + component +
				" not found." );
			return( false );
		}

		// execute the given command on all instances
		Iterator i = l.iterator();
		// A failure does not stop the loop, so with three pools where the second cannot be
		// narrowed, all three are tried and the result is false.
		while( i.hasNext() ) {
			org.omg.CORBA.Object obj = ( org.omg.CORBA.Object )i.next();
			if( !executeCommand( obj, command ) ) {
				allSuccessful = false;
			}
		}
		return( allSuccessful );
	}

	/**
	 * Any Throwable from narrowing counts as this instance failing. A command other than shutdown
	 * or ping matches neither branch and still returns true.
	 */
	static boolean executeCommand( org.omg.CORBA.Object obj, String command ) throws DTSException {
		DTSComponent c = null;

		try {
			c = DTSComponentHelper.narrow( obj );
		} catch( Throwable e ) {
			System.out.println( "Could not connect to instance." );
			return( false );
		}

		if( command.equalsIgnoreCase( "shutdown" ) ) {
			c.shutdown( "Shutdown by DTSComponentClient", true, false );
		} else if( command.equalsIgnoreCase( "ping" ) ) {
			c.ping();
		}
		return( true );
	}

	/**
	 * Expects four arguments in order: a repository URL or "-", the component kind, an instance
	 * name or "_", and the command.
	 */
	public static void main(String[] args) {
		String repository = args[0];
		String component = args[1];
		String name = args[2];
		String command = args[3];

		// connect to the repository
		try {
			orb = ORB.init( args, null );

			if( repository.equals( "-" ) ) {
				// sensible default for repository URL
				repository = "http://localhost:11880/dts.ior";
			}

			Utils u = Utils.getInstance();
			u.setRepositoryURL( new URL( repository ) );
			repo = u.getRepository( orb, false );
		} catch( Exception e ) {
			System.out.println( "CORBA initialization error or no repository found." );
			e.printStackTrace();
			System.exit( 1 );
		}

		// execute the command
		try {
			if( executeCommand( component, name, command ) ) {
				System.out.println( "Command executed." );
			} else {
				System.out.println( "Execution failed." );
				System.exit( 10 );
			}
		} catch( NotFound e ) {
			System.out.println( "Component not found." );
			System.exit( 2 );
		} catch( DTSException e ) {
			System.out.println( "DTSException thrown:" );
			e.printStackTrace();
			System.exit( 3 );
		}
	}
}
