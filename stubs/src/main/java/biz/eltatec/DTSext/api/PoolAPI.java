package biz.eltatec.DTSext.api;

import biz.eltatec.DTS.core.DTSException;
import biz.eltatec.DTS.core.Parameter;
import biz.eltatec.DTS.core.RemoveReason;
import biz.eltatec.DTS.core.Task;
import biz.eltatec.DTS.core.TaskPrio;
import biz.eltatec.DTS.core.TaskState;
import biz.eltatec.DTS.core.pools.Pool;
import biz.eltatec.DTS.core.pools.PoolException;
import biz.eltatec.DTS.core.pools.PoolHelper;
import biz.eltatec.DTS.core.repositories.NotFound;
import biz.eltatec.DTS.util.Utils;

import com.ixlatix.licensing.License;

import java.io.IOException;

import org.omg.CORBA.ORB;

/**
 * Stand-in for the system's pool API: connects to one pool through the repository that Utils
 * names and sends tasks to it. It does not check the licence it is handed.
 */
public class PoolAPI {
	private final String clientName;
	private ORB orb;
	private Pool pool;

	public PoolAPI( String clientName, License license ) {
		this.clientName = clientName;
	}

	public void connect( String poolName ) throws DTSException {
		orb = ORB.init( new String[ 0 ], null );
		try {
			pool = PoolHelper.narrow( Utils.getInstance().getRepository( orb, false ).findPool( poolName ) );
		} catch( NotFound e ) {
			disconnect();
			throw new DTSException( "Pool " + poolName + " not found." );
		} catch( IOException | RuntimeException e ) {
			disconnect();
			throw new DTSException( "No repository found: " + e );
		}
	}

	/**
	 * Builds a task that can be sent: nulls become "" and empty arrays, the client name defaults to
	 * this API's, and the state stays TS_ERROR until the pool executes it.
	 */
	public Task createTask( String id, String service, String client, String info,
			Parameter[] inputParams, Parameter[] outputParams, TaskPrio prio ) {
		return( new Task( id == null ? "" : id, service == null ? "" : service, TaskState.TS_ERROR, prio,
			inputParams == null ? new Parameter[ 0 ] : inputParams,
			outputParams == null ? new Parameter[ 0 ] : outputParams,
			0L, 0L, 0L, 0L, client == null ? clientName : client, info == null ? "" : info,
			RemoveReason.RR_NONE ) );
	}

	public Task executeTask( Task task, int lease ) throws PoolException {
		return( pool.executeTask( task, lease ) );
	}

	public void disconnect() {
		pool = null;
		if( orb != null ) {
			orb.destroy();
			orb = null;
		}
	}
}
