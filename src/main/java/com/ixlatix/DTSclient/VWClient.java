/*
 * Command-line client that submits a text translation task to a DTS pool and prints the result.
 * main first checks out a license and points the shared Utils instance at the repository. It then
 * builds a VWClient, whose constructor opens the pool connection, and calls translateText. Nested
 * finally blocks disconnect the client and check the license back in. translateText encodes the
 * direction and text as byte-valued parameters and adds extra settings for one direction. It runs
 * the task with a fixed lease and returns the OUTPUT parameter as a string.
 */
package com.ixlatix.DTSclient;

import biz.eltatec.DTS.core.DTSException;
import biz.eltatec.DTS.core.Parameter;
import biz.eltatec.DTS.core.ParameterType;
import biz.eltatec.DTS.core.ParameterValue;
import biz.eltatec.DTS.core.Task;
import biz.eltatec.DTS.core.TaskPrio;
import biz.eltatec.DTS.core.TaskState;
import biz.eltatec.DTS.core.pools.PoolException;
import biz.eltatec.DTS.util.Utils;
import biz.eltatec.DTSext.api.PoolAPI;

import com.ixlatix.licensing.License;
import com.ixlatix.licensing.LicenseEvent;
import com.ixlatix.licensing.LicenseException;
import com.ixlatix.licensing.LicenseListener;
import com.ixlatix.licensing.LicenseManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class VWClient {
	/**
	 * 10 × 60 × 1000 = 600000, passed as the lease of every executeTask call.
	 */
	private final int lease = 10 * 60 * 1000;
	private PoolAPI dts;

	/**
	 * Connects as soon as the object is built, so every instance needs a matching destroy call to
	 * disconnect.
	 */
	public VWClient( String poolName, License license ) throws DTSException {
		this.dts = new PoolAPI( "Sample Planning Client", license );
		this.dts.connect( poolName );
	}

	public String translateText( String textToTranslate, String direction ) throws DTSException, PoolException {

		// Values are encoded with the platform default charset, and OUTPUT is decoded the same
		// way, so non-ASCII text round-trips correctly only if the engine uses that charset too.
		Parameter baseParams[] = {
			new Parameter( "TRANSLATION_DIRECTION", ParameterType.STRING_T, new ParameterValue( direction.getBytes() ) ),
			new Parameter( "INPUT", ParameterType.FILE_T, new ParameterValue( textToTranslate.getBytes() ) ),
			new Parameter( "SUBJECT_AREA", ParameterType.STRING_T, new ParameterValue( "CTV".getBytes() ) ),
			new Parameter( "MARK_UNKNOWNS", ParameterType.STRING_T, new ParameterValue( "1".getBytes() ) )
		};
		Parameter paramToHungarianTranslation[] = {
			new Parameter( "MARK_MEMORY", ParameterType.STRING_T, new ParameterValue( "1".getBytes() ) ),
			new Parameter( "COLOR_MARKUPS", ParameterType.STRING_T, new ParameterValue( "1".getBytes() ) ),
			new Parameter( "MARK_MEMORY_TYPE", ParameterType.STRING_T, new ParameterValue( "2".getBytes() ) ),
			new Parameter( "TM_USE", ParameterType.STRING_T, new ParameterValue( "1".getBytes() ) ),
			new Parameter( "TM_SELECT", ParameterType.STRING_T, new ParameterValue( "1".getBytes() ) ),
			new Parameter( "TM_XML_SELECTION_LIST", ParameterType.STRING_T, new ParameterValue( "1".getBytes() ) ),
			new Parameter( "MEMORY_MODULES", ParameterType.STRING_T, new ParameterValue( "TM_TROL".getBytes() ) ),
			new Parameter( "TM_AUTOMATIC_QUALITY", ParameterType.STRING_T, new ParameterValue( "80".getBytes() ) ),
			new Parameter( "TM_SELECTION_LIST_QUALITY", ParameterType.STRING_T, new ParameterValue( "65".getBytes() ) ),
			new Parameter( "TM_TRANSLATE", ParameterType.STRING_T, new ParameterValue( "2".getBytes() ) )
		};
		Parameter[] params;
		// Exact, case-sensitive match; "german-hungarian" would send only the four base
		// parameters.
		if( direction.equals( "GERMAN-HUNGARIAN" ) ) {
			// additional params for German-Hungarian only
			params = new Parameter[baseParams.length + paramToHungarianTranslation.length];
			System.arraycopy( baseParams, 0, params, 0, baseParams.length );
			System.arraycopy( paramToHungarianTranslation, 0, params, baseParams.length, paramToHungarianTranslation.length );
		} else {
			params = baseParams;
		}

		Task translationTask = this.dts.createTask( null, "TRANSLATE-TEXT", "VWClient", null, params, null, TaskPrio.MEDIUM );

		Task retTask = this.dts.executeTask( translationTask, this.lease );
		// Any state other than TS_DONE, or a finished task without an OUTPUT parameter, falls
		// through to the empty string, so callers cannot tell a failed task from an empty
		// translation.
		if( retTask.m_state == TaskState.TS_DONE ) {
			Parameter[] outParams = retTask.m_outputParams;
			for( int i = 0; i < outParams.length; i++ ) {
				if( outParams[i].m_name.equals( "OUTPUT" ) ) {
					return new String( outParams[i].m_value.m_value );
				}
			}
		}
		return new String();
	}

	public void destroy() {
		this.dts.disconnect();

	}

	/**
	 * Expects the direction first and the source text second; translateText takes them in the
	 * reverse order.
	 */
	public static void main( String[] args )
		throws IOException
	{
		BasicConfigurator.configure();
		Logger.getRootLogger().setLevel( Level.INFO );

		License license = null;

		if( args.length != 2 ) {
			System.out.println( "Usage: args[0] is the translation direction, arg[1] is the source text" );
			return;
		}

		try {
			// get a license
			String licenseFileName = "c:\\ExampleVendor\\License\\vwclient.lf";
			// Losing the license ends the whole process with status 1, even while a translation is
			// running.
			LicenseListener listener = new LicenseListener() {
				public void licenseLost( final LicenseEvent event ) {
					System.out.println( "License lost." );
					System.exit( 1 );
				}
			};
			license = LicenseManager.getManager().getLicense( new File( licenseFileName ), "VW-CLIENT", listener );
			// license is assigned before checkout, so the outer finally calls checkin even when
			// checkout itself threw.
			license.checkout();

			// Set before the VWClient constructor connects to the pool through PoolAPI.
			Utils.getInstance().setRepositoryURL( new URL( "http://localhost:11880/dts.ior" ) );
			VWClient client = new VWClient( "pool", license );
			// The inner finally disconnects even when translateText throws; the exception then
			// reaches the outer catch blocks.
			try {
				System.out.println( client.translateText( args[1], args[0] ) );
			} finally {
				client.destroy();
			}
		} catch( LicenseException e ) {
			System.out.println( "Error: " + e );
			e.printStackTrace();
		} catch( MalformedURLException e ) {
			System.out.println( "Error: " + e.getMessage() );
			e.printStackTrace();
		} catch( PoolException e ) {
			// Both pool and DTS errors report their description field rather than getMessage.
			System.out.println( "Error: " + e.description );
			e.printStackTrace();
		} catch( DTSException e ) {
			System.out.println( "Error: " + e.description );
			e.printStackTrace();
		} finally {
			try {
				if( license != null ) {
					license.checkin();
				}
			} catch( LicenseException e ) {
				e.printStackTrace();
			}
		}
	}
}
