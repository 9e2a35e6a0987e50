/*
 * Starts an ORB bound to localhost, registers one component per "kind:name" argument in a map kept
 * in argument order, and serves the repository's IOR both over HTTP at /dts.ior and in a file,
 * before handing control to the ORB. Lookups, listings and shutdown share that map under the
 * server's lock, so a component that is shut down disappears from later finds and lists. A pool's
 * executeTask marks the task TS_DONE and puts a copy of its INPUT bytes in OUTPUT only when an
 * engine named by the task's service is registered and INPUT is present; otherwise the task comes
 * back as TS_ERROR.
 */
package biz.eltatec.DTS.server;

import biz.eltatec.DTS.core.DTSComponentPOATie;
import biz.eltatec.DTS.core.Parameter;
import biz.eltatec.DTS.core.ParameterType;
import biz.eltatec.DTS.core.ParameterValue;
import biz.eltatec.DTS.core.Task;
import biz.eltatec.DTS.core.TaskState;
import biz.eltatec.DTS.core.pools.PoolOperations;
import biz.eltatec.DTS.core.pools.PoolPOATie;
import biz.eltatec.DTS.core.repositories.Binding;
import biz.eltatec.DTS.core.repositories.DtsRepositoryPOA;
import biz.eltatec.DTS.core.repositories.NotFound;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.omg.CORBA.ORB;
import org.omg.PortableServer.POA;
import org.omg.PortableServer.POAHelper;
import org.omg.PortableServer.Servant;

/**
 * Stand-in for the distributed task system's server, which is not part of this project: one ORB
 * on this machine's loopback serving a repository and the components named on the command line.
 * A pool stands in for the engine of a task's service: it copies INPUT to OUTPUT.
 *
 * Usage: DtsServer <iorFile> <httpPort> <kind:name>...
 */
public class DtsServer extends DtsRepositoryPOA
{
    /** Registered components by "kind:name", in the order they were given. */
    private final Map<String, Component> m_components = new LinkedHashMap<>();

    public static void main( String[] args ) throws Exception
    {
        if( args.length < 2 )
        {
            System.out.println( "Usage: DtsServer <iorFile> <httpPort> <kind:name>..." );
            System.exit( 1 );
        }
        Properties props = new Properties();
        props.setProperty( "com.sun.corba.ee.ORBServerHost", "localhost" );
        ORB orb = ORB.init( new String[ 0 ], props );
        POA poa = POAHelper.narrow( orb.resolve_initial_references( "RootPOA" ) );
        poa.the_POAManager().activate();

        DtsServer server = new DtsServer();
        for(int i = 2; i < args.length; i++)
        {
            int colon = args[ i ].indexOf( ':' );
            Component c = server.new Component( args[ i ].substring( 0, colon ), args[ i ].substring( colon + 1 ) );
            Servant tie = c.m_kind.equals( "pool" ) ? new PoolPOATie( c ) : new DTSComponentPOATie( c );
            c.m_ref = poa.servant_to_reference( tie );
            server.m_components.put( c.m_kind + ":" + c.m_name, c );
        }
        String ior = orb.object_to_string( poa.servant_to_reference( server ) );

        byte[] iorLine = (ior + "\n").getBytes( StandardCharsets.US_ASCII );
        HttpServer http = HttpServer.create( new InetSocketAddress( "localhost", Integer.parseInt( args[ 1 ] ) ), 0 );
        http.createContext( "/dts.ior", exchange -> {
            exchange.sendResponseHeaders( 200, iorLine.length );
            try( OutputStream out = exchange.getResponseBody() )
            {
                out.write( iorLine );
            }
        } );
        http.start();

        // written whole at once, so a reader never sees half an IOR
        File iorFile = new File( args[ 0 ] ).getAbsoluteFile();
        File tmp = new File( iorFile.getPath() + ".tmp" );
        Files.write( tmp.toPath(), iorLine );
        Files.move( tmp.toPath(), iorFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE );
        System.out.println( "DTS server stand-in: repository at " + iorFile + " and http://localhost:"
                            + http.getAddress().getPort() + "/dts.ior, components " + server.m_components.keySet() );
        orb.run();
    }

    private synchronized Component lookup( String kind, String name )
    {
        return m_components.get( kind + ":" + name );
    }

    private org.omg.CORBA.Object find( String kind, String name ) throws NotFound
    {
        Component c = lookup( kind, name );
        if( c == null )
            throw new NotFound();
        return c.m_ref;
    }

    public org.omg.CORBA.Object findPool( String name ) throws NotFound
    {
        return find( "pool", name );
    }

    public org.omg.CORBA.Object findQueue( String name ) throws NotFound
    {
        return find( "queue", name );
    }

    public org.omg.CORBA.Object findEngine( String name ) throws NotFound
    {
        return find( "engine", name );
    }

    /** An extension is any component that is not a pool, queue or engine. */
    public synchronized org.omg.CORBA.Object findExtension( String name ) throws NotFound
    {
        for(Component c : m_components.values())
            if( c.m_name.equals( name ) && !c.m_kind.matches( "pool|queue|engine" ) )
                return c.m_ref;
        throw new NotFound();
    }

    private synchronized Binding[] list( String kind )
    {
        List<Binding> bindings = new ArrayList<>();
        for(Component c : m_components.values())
            if( c.m_kind.equals( kind ) )
                bindings.add( new Binding( c.m_ref ) );
        return bindings.toArray( new Binding[ 0 ] );
    }

    public Binding[] listPools()
    {
        return list( "pool" );
    }

    public Binding[] listQueues()
    {
        return list( "queue" );
    }

    public Binding[] listEngines()
    {
        return list( "engine" );
    }

    public Binding[] listExtensions( String kind )
    {
        return list( kind );
    }

    /** One registered component; only pools are served with the pool operations. */
    private class Component implements PoolOperations
    {
        private final String m_kind;
        private final String m_name;
        private org.omg.CORBA.Object m_ref;
        private final AtomicLong m_counter = new AtomicLong();

        Component( String kind, String name )
        {
            m_kind = kind;
            m_name = name;
        }

        public void ping()
        {
            System.out.println( m_kind + " " + m_name + ": ping" );
        }

        public void shutdown( String reason, boolean immediate, boolean restart )
        {
            System.out.println( m_kind + " " + m_name + ": shutdown (" + reason + ")" );
            synchronized( DtsServer.this )
            {
                m_components.remove( m_kind + ":" + m_name );
            }
        }

        public String writeTask( Task t, int timeout )
        {
            t.m_id = m_name + ":" + m_counter.incrementAndGet();
            report( "wrote", t );
            return t.m_id;
        }

        public Task executeTask( Task t, int lease )
        {
            t.m_id = m_name + ":" + m_counter.incrementAndGet();
            t.m_state = TaskState.TS_ERROR;
            Parameter input = parameter( t.m_inputParams, "INPUT" );
            if( lookup( "engine", t.m_service ) != null && input != null )
            {
                ParameterValue result = new ParameterValue( input.m_value.m_value.clone() );
                Parameter output = parameter( t.m_outputParams, "OUTPUT" );
                if( output != null )
                    output.m_value = result;
                else
                {
                    Parameter[] outputs = new Parameter[ t.m_outputParams.length + 1 ];
                    System.arraycopy( t.m_outputParams, 0, outputs, 0, t.m_outputParams.length );
                    outputs[ t.m_outputParams.length ] = new Parameter( "OUTPUT", ParameterType.FILE_T, result );
                    t.m_outputParams = outputs;
                }
                t.m_state = TaskState.TS_DONE;
            }
            report( "executed", t );
            return t;
        }

        public Task[] executeTasks( Task[] tasks, int lease )
        {
            for(int i = 0; i < tasks.length; i++)
                tasks[ i ] = executeTask( tasks[ i ], lease );
            return tasks;
        }

        private void report( String what, Task t )
        {
            Parameter input = parameter( t.m_inputParams, "INPUT" );
            Parameter document = parameter( t.m_inputParams, "DOCUMENT" );
            System.out.println( "pool " + m_name + ": " + what + " " + t.m_id + " service " + t.m_service
                                + " state " + (t.m_state == TaskState.TS_DONE ? "TS_DONE" : "TS_ERROR")
                                + " inputs " + t.m_inputParams.length
                                + " INPUT " + (input == null ? 0 : input.m_value.m_value.length) + " bytes"
                                + (document == null ? "" : " DOCUMENT " + new String( document.m_value.m_value, StandardCharsets.UTF_8 )) );
        }
    }

    private static Parameter parameter( Parameter[] params, String name )
    {
        for(Parameter p : params)
            if( p.m_name.equals( name ) )
                return p;
        return null;
    }
}
