/*
 * Command-line load driver for a task pool service reached over CORBA. main parses options into
 * static fields, reads a repository IOR from a file, narrows it, resolves the named pools, and
 * then, by the numeric mode, builds one or more DtsClient objects. Each client at once starts a
 * DtsClientThread whose run dispatches on the same static mode. Because clients read that static
 * configuration and pick a pool while being built, all parsing and connectToPools must finish
 * before the first client is created. Modes 2, 5 and 10 use clientCoordinator as a start barrier:
 * each thread increments clientCounter and waits, and main polls until every thread has checked
 * in, records the start time and calls notifyAll. Tasks come from createNewTask and go to
 * writeTask, executeTask or executeTasks of a randomly chosen pool.
 */
package biz.eltatec.DTSclient;

import biz.eltatec.DTS.core.Parameter;
import biz.eltatec.DTS.core.ParameterType;
import biz.eltatec.DTS.core.ParameterValue;
import biz.eltatec.DTS.core.RemoveReason;
import biz.eltatec.DTS.core.Task;
import biz.eltatec.DTS.core.TaskPrio;
import biz.eltatec.DTS.core.TaskState;
import biz.eltatec.DTS.core.pools.Pool;
import biz.eltatec.DTS.core.pools.PoolException;
import biz.eltatec.DTS.core.pools.PoolHelper;
import biz.eltatec.DTS.core.repositories.DtsRepository;
import biz.eltatec.DTS.core.repositories.DtsRepositoryHelper;
import biz.eltatec.DTS.core.repositories.NotFound;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.omg.CORBA.ORB;

public class DtsClient
{
    private static Logger m_log = Logger.getLogger(DtsClient.class);

    /**
     * Seeded with the current time, so getPool spreads clients over the pools differently on each
     * run.
     */
    private static Random rand = new Random(System.currentTimeMillis());

    /**
     * Set in main from the IOR file; connectToPools uses it to look up each pool by name.
     */
    private static DtsRepository ns;
    /**
     * Parallel to m_poolNames: index i in both arrays refers to the same found pool.
     */
    private static Pool[] m_pools;

    private static String m_inst;
    private static int m_clients = 200;
    private static int m_sample = 100;
    private static int m_tasks = 100;
    /**
     * Zero makes mode 10 send the fixed text payload; a positive value makes it send a zero-filled
     * byte input of that many bytes instead.
     */
    private static int m_taskSize = 0;
    /**
     * Passed as the timeout argument of every pool call; the usage text calls it the task lease in
     * milliseconds.
     */
    private static int m_timeout = 6000000;
    private static String m_direction = "GERMAN-ENGLISH";
    private String m_name;
    /**
     * Only set by the three-argument constructor, which mode 11 uses; run reads it only in mode
     * 11.
     */
    private String m_fileContents;
    /**
     * Defaults to empty so createNewTask can always call getBytes on it; it is sent as the
     * DOCUMENT input parameter.
     */
    private String m_fileID = "";
    private static String m_poolNames[];
    private static int m_mode;

    /**
     * Public so main can join on it after starting the clients.
     */
    public Thread m_clientThread;

    /**
     * Used only as a lock and wait/notify monitor; every thread and main synchronize on this one
     * object, and the counters below are changed only while holding it.
     */
    public static Integer clientCoordinator = new Integer( 0 );
    /**
     * Number of threads that have reached the start barrier; main releases them once it equals
     * m_clients.
     */
    public static int clientCounter = 0;
    /**
     * Mode 10 totals of completed and failed executions over all threads; execTimer marks the
     * start of the current sample.
     */
    public static long execTasks = 0;
    public static long failTasks = 0;
    public static long execTimer = 0;

    private static String m_service;
    private static String m_url;

    /**
     * The thread is started before the constructor returns, and its constructor calls getPool, so
     * connectToPools must already have filled the pool arrays.
     */
    public DtsClient( String name )
    {
        m_name = new String( name );
        m_clientThread = new DtsClientThread( m_name + ":client:1" );
        m_clientThread.start();
    }

    /**
     * fileID and fileContents are assigned before start(), so the new thread sees them when run
     * reaches mode 11; the thread object itself is built before they are set.
     */
    public DtsClient( String name, String fileID, String fileContents )
    {
        m_name = new String( name );
        m_clientThread = new DtsClientThread( m_name + ":client:1" );
        m_log.info( m_name + ": " + fileID + " (size " + fileContents.length() + ")" );
        m_fileID = fileID;
        m_fileContents = fileContents;
        m_clientThread.start();
    }

    public static void main( String[] args )
    {
        // Four option pairs (-nsfile, -pool, -mode, -service) need at least eight arguments; fewer
        // prints the usage and mode list and exits with status 1.
        if( args == null || args.length < 8 )
        {
            System.out.println( "Usage: dtsclient -nsfile <Repository IOR file name>\n" +
                                "                 -pool <poolName> \n" +
                                "                 -mode <testMode> -service <serviceName>\n" +
                                "                 [-inst <instance name>] [-nclients <number of clients>]\n" +
                                "                 [-nTasks <number of tasks>] [-tsize <size of task input params>\n" +
                                "                 [-timeout <task lease in ms>] [-direction <SL-TL>]\n" +
                                "                 [-sample <number>]\n" +
                                "                 [-log4j <log4jConfigFile>] [<additional args>]" );
            System.out.println( "*\n" +
                                "*  DTS Testdriver Modes:\n" +
                                "*\n" +
                                "*  MODE 1: One client writes <nTasks> (default 100) small <service> tasks into the <pool>.\n" +
                                "*      Output: Ids of the written tasks and performance.\n" +
                                "*  MODE 2: <nClients> clients (threads, default 200) each write <nTasks> small <service> tasks into the pool.\n" +
                                "*      Output: performance for each client and overall performance\n" +
                                "*  MODE 3: One client executes <nTasks> (default 100) small <service> tasks using the <pool>.\n" +
                                "*      Output: performance\n" +
                                "*  MODE 4: One client executes array of <nTasks> (default 100) small <service> tasks using <pool>.\n" +
                                "*      Output: performance\n" +
                                "*  MODE 5: <nClients> clients (default 200) each execute <nTasks> small <service> tasks using <pool>.\n" +
                                "*      Output: performance for each client and overall performance\n" +
                                "*  MODE 6: One client executes <service> on a file <additional arg> (as one task) using <pool>.\n" +
                                "*      Output: performance\n" +
                                "*  MODE 7: One client executes <service> on a web page <additional arg> (as one task) using <pool>.\n" +
                                "*      Output: page contents and performance\n" +
                                "*  MODE 8: One client executes <service> on a file <additional arg>, line by line, one task per line, using <pool>.\n" +
                                "*      Output: performance for each task\n" +
                                "*  MODE 9: One client executes <service> on a file <additional arg> as array of tasks, one per line, using <pool>.\n" +
                                "*      Output: performance\n" +
                                "*  MODE 10: <nClients> permanently execute tasks of input size <taskSize> in an endless loop using <pool>.\n" +
                                "*      Output: After a sample of <sample> tasks, the performance for the sample is printed.\n" +
                                "*  MODE 11: A file of file names <additional arg> is read, which contains one file name per line.\n" +
                                "*      For each file a task is written to the <pool> by a new client.\n" +
                                "*      Output: size and performance for each file\n" +
                                "*" );
            System.exit( 1 );
        }
        String nsFile = null;
        String pool = null;
        String mode = null;
        String service = null;
        String log4j = null;
        List additionals = new ArrayList();
        if(null != args)
            for(int i = 0; i < args.length; ++ i)
            {
                // Each recognised option consumes the following argument through ++i; an option
                // given as the last argument with no value throws ArrayIndexOutOfBoundsException
                // here.
                if(args[ i ].equalsIgnoreCase( "-nsfile" ))
                {
                    nsFile = args[ ++i ];
                }
                else if(args[ i ].equalsIgnoreCase( "-pool" ))
                {
                    pool = args[ ++i ];
                }
                else if(args[ i ].equalsIgnoreCase( "-mode" ))
                {
                    mode = args[ ++i ];
                }
                else if(args[ i ].equalsIgnoreCase( "-service" ))
                {
                    service = args[ ++i ];
                }
                else if(args[ i ].equalsIgnoreCase( "-inst" ))
                {
                    m_inst = args[ ++i ];
                }
                else if(args[ i ].equalsIgnoreCase( "-nclients" ))
                {
                    // Numeric options go through Integer.parseInt, so a non-numeric value ends
                    // main with NumberFormatException.
                    m_clients = Integer.parseInt( args[ ++i ] );
                }
                else if(args[ i ].equalsIgnoreCase( "-timeout" ))
                {
                    m_timeout = Integer.parseInt( args[ ++i ] );
                }
                else if(args[ i ].equalsIgnoreCase( "-direction" ))
                {
                    m_direction = args[ ++i ];
                }
                else if(args[ i ].equalsIgnoreCase( "-sample" ))
                {
                    m_sample = Integer.parseInt( args[ ++i ] );
                }
                else if(args[ i ].equalsIgnoreCase( "-tsize" ))
                {
                    m_taskSize = Integer.parseInt( args[ ++i ] );
                }
                else if(args[ i ].equalsIgnoreCase( "-nTasks" ))
                {
                    m_tasks = Integer.parseInt( args[ ++i ] );
                }
                else if(args[ i ].equalsIgnoreCase( "-log4j" ))
                {
                    log4j = args[ ++i ];
                }
                else
                {
                    // Unrecognised tokens are kept in order; only the first one is used, as the
                    // file name or URL for modes 6 to 9 and 11.
                    additionals.add( args[ i ] );
                }
            }
        // A log4j properties file configures logging if given; otherwise a basic console
        // configuration is installed.
        if(null!=log4j)
            PropertyConfigurator.configure( log4j );
        else
            BasicConfigurator.configure();

        m_log.info( "DTS Testdriver started." );

        ORB orb = null;

        try
        {
            // The full argument array goes to ORB.init, so ORB-specific options can be passed on
            // the same command line.
            orb = ORB.init( args, null );
            if(null != nsFile)
            {
                /* read the repository IOR from the first line of the file */
                LineNumberReader iorReader = new LineNumberReader( new FileReader( new File( nsFile ) ) );
                org.omg.CORBA.Object objRef =
                        orb.string_to_object( iorReader.readLine() );
                iorReader.close();

                // narrow the reference to the repository interface
                ns =  DtsRepositoryHelper.narrow(objRef);
                // Pools are resolved right after narrowing, while still inside the try, so any
                // failure here ends in the same fatal exit.
                connectToPools( pool );
            }
            else
            {
                // A missing -nsfile is turned into an exception so it takes the fatal exit path
                // below.
                throw new Exception("No IOR source for repository specified.");
            }
        }
        catch( Exception e )
        {
            m_log.fatal( "CORBA initialization error or no repository found." );
            e.printStackTrace();
            System.exit( 1 );
        }
        m_service = service;
        if(! additionals.isEmpty())
        {
            m_url = (String) additionals.get( 0 );
        }
        // The mode is parsed only after CORBA setup; a number outside 1 to 11 reaches the default
        // branch and starts no client.
        m_mode = Integer.parseInt( mode );
        m_log.info( "Test mode is " + m_mode );
        switch( m_mode )
        {
            case 1:
                // m_poolNames[0] throws ArrayIndexOutOfBoundsException here if none of the named
                // pools was found.
                m_log.info( "Mode 1: nTasks = " + m_tasks + "; service = " + service +  "; pool = " + m_poolNames[ 0 ] );
                new DtsClient( "DtsClient:1" );
                break;

            case 2:
                m_log.info( "Mode 2: nClients = " + m_clients + "; nTasks = " + m_tasks + "; service = " + service +  "; pool = " + m_poolNames[ 0 ] );
                // All clients are created, and their threads started, before the barrier; each
                // thread then increments clientCounter and blocks.
                DtsClient[] clients = new DtsClient[ m_clients ];
                for (int i = 0; i < m_clients; i++)
                {
                    clients[ i ] = new DtsClient( "DtsClient:" + i );
                }
                long startTime;
                // wait(50) releases the lock, letting threads enter to check in. A thread
                // increments the counter and calls wait() within one hold of the lock, so once
                // main sees clientCounter equal to m_clients every thread is already waiting and
                // notifyAll wakes them all. With 3 clients, the loop ends after the third
                // check-in.
                synchronized( clientCoordinator )
                {
                    while(clientCounter < m_clients)
                    {
                        try
                        {
                            clientCoordinator.wait( 50 );
                        }
                        catch( InterruptedException e )
                        {
                        }
                    }
                    // The start time is taken at release, so thread creation and pool lookup are
                    // not counted in the rate.
                    startTime = execTimer = System.currentTimeMillis();
                    clientCoordinator.notifyAll();
                }
                // Waiting for every thread makes the end time cover the slowest client.
                for (int i = 0; i < m_clients; i++)
                {
                    try
                    {
                        clients[ i ].m_clientThread.join();
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
                long endTime = System.currentTimeMillis();
                // Rate is total tasks over elapsed seconds: 200 clients times 100 tasks is 20000
                // tasks, and in 10.0 s that gives 2000 tps. An elapsed time of 0 ms makes the
                // float division yield Infinity.
                m_log.info( m_clients * m_tasks + " Tasks written in " + (endTime - startTime) / 1000.f +
                            " seconds, " + (m_clients * m_tasks / ( (endTime - startTime) / 1000.f )) + " tps." );

                break;

            case 3:
                m_log.info( "Mode 3: nTasks = " + m_tasks + "; service = " + service +  "; pool = " + m_poolNames[ 0 ] );
                new DtsClient( "DtsClient:1" );
                break;

            case 4:
                m_log.info( "Mode 4: nTasks = " + m_tasks + "; service = " + service +  "; pool = " + m_poolNames[ 0 ] );
                new DtsClient( "DtsClient:1" );
                break;

            case 5:
                m_log.info( "Mode 5: nClients = " + m_clients + "; nTasks = " + m_tasks + "; service = " + service +  "; pool = " + m_poolNames[ 0 ] );
                DtsClient[] clients2 = new DtsClient[ m_clients ];
                for (int i = 0; i < m_clients; i++)
                {
                    clients2[ i ] = new DtsClient( "DtsClient:" + i );
                }
                long startTime2;
                synchronized( clientCoordinator )
                {
                    while(clientCounter < m_clients)
                    {
                        try
                        {
                            clientCoordinator.wait( 50 );
                        }
                        catch( InterruptedException e )
                        {
                        }
                    }
                    startTime2 = execTimer = System.currentTimeMillis();
                    clientCoordinator.notifyAll();
                }
                for (int i = 0; i < m_clients; i++)
                {
                    try
                    {
                        clients2[ i ].m_clientThread.join();
                    }
                    catch( InterruptedException e )
                    {
                    }
                }
                long endTime2 = System.currentTimeMillis();
                // Unlike mode 2, the overall result goes to standard output rather than the log.
                System.out.println( m_clients * m_tasks + " Tasks executed in " + (endTime2 - startTime2) / 1000.f +
                            " seconds, " + (m_clients * m_tasks / ( (endTime2 - startTime2) / 1000.f )) + " tps." );

                break;

            case 6:
                m_log.info( "Mode 6: file = " + m_url + "; service = " + service + "; pool = " + m_poolNames[ 0 ] );
                new DtsClient( "DtsClient:1" );
                break;

            case 7:
                m_log.info( "Mode 7: url = " + m_url + "; service = " + service + "; pool = " + m_poolNames[ 0 ] );
                new DtsClient( "DtsClient:1" );
                break;

            case 8:
                m_log.info( "Mode 8: file = " + m_url + "; service = " + service + "; pool = " + m_poolNames[ 0 ] );
                new DtsClient( "DtsClient:1" );
                break;

            case 9:
                m_log.info( "Mode 9: file = " + m_url + "; service = " + service + "; pool = " + m_poolNames[ 0 ] );
                new DtsClient( "DtsClient:1" );
                break;

            case 10:
                m_log.info( "Mode 10: nClients = " + m_clients + "; taskSize = " + m_taskSize + "; service = " + service + "; pool = " + m_poolNames[ 0 ] );
                // Reuses the clients variable declared in case 2, since all cases share one switch
                // block scope.
                clients = new DtsClient[ m_clients ];
                for (int i = 0; i < m_clients; i++)
                {
                    // Names carry the -inst value as prefix so logs from several driver instances
                    // can be told apart; without -inst the prefix is the text "null".
                    clients[ i ] = new DtsClient( m_inst + ":DtsClient:" + i );
                }
                synchronized( clientCoordinator )
                {
                    while(clientCounter < m_clients)
                    {
                        try
                        {
                            clientCoordinator.wait( 50 );
                        }
                        catch( InterruptedException e )
                        {
                        }
                    }
                    // Marks the start of the first sample; each thread's endlessExecTasks then
                    // measures sample rates from here.
                    execTimer = System.currentTimeMillis();
                    clientCoordinator.notifyAll();
                }
                // Mode 10 threads loop forever, so these joins do not return and main stays
                // blocked here.
                for (int i = 0; i < m_clients; i++)
                {
                    try
                    {
                        clients[ i ].m_clientThread.join();
                    }
                    catch( Exception e )
                    {
                    }
                }
                break;

            case 11:
                m_log.info( "Mode 11: file = " + m_url + "; service = " + service + "; pool = " + m_poolNames[ 0 ] );
                // Each line of the list file is a path; that file is read whole and handed to a
                // new client, which writes it as one task. There is no barrier and no join, so the
                // clients run concurrently with main reading further lines.
                BufferedReader in = null;
                try
                {
                    in = new BufferedReader( new InputStreamReader( new FileInputStream( m_url ) ) );
                    String line;
                    int N = 0;
                    try
                    {
                        while( (line = in.readLine()) != null )
                        {
                            File file = new File( line );
                            m_log.info( "File " + line );

                            // The buffer is sized from File.length, which is 0 for a missing file;
                            // opening that file then throws, the error is printed and the loop
                            // goes on with the next line.
                            byte[] buffer = new byte[ (int) file.length() ];
                            FileInputStream f_in = null;
                            try
                            {
                                f_in = new FileInputStream( file );
                                // A single read call fills the buffer; its return count is not
                                // checked.
                                f_in.read( buffer );
                                f_in.close();
                                new DtsClient( "DtsClient:" + N, line, new String( buffer ) );
                            }
                            catch( Exception e )
                            {
                                e.printStackTrace();
                            }
                            // N advances even when a file fails, so client numbers match line
                            // positions in the list.
                            N ++;
                        }
                    }
                    catch( IOException e )
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Closing in finally releases the list file whether reading ended normally
                        // or with an IOException.
                        in.close();
                    }

                }
                catch( Exception e )
                {
                    e.printStackTrace();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Pool names are separated by ";". A name that is not found is left out, so index i refers to
     * the same found pool in m_poolNames and m_pools. An empty list, or one with no pool found,
     * leaves both arrays empty, and getPool's nextInt(0) then throws IllegalArgumentException.
     */
    private static void connectToPools( String pools )
    {
        // A null pool list, when -pool is omitted, makes the StringTokenizer constructor throw
        // NullPointerException, which main's catch turns into a fatal exit.
        StringTokenizer tokens = new StringTokenizer( pools, ";" );
        int count = tokens.countTokens();
        m_poolNames = new String[ count ];
        m_pools = new Pool[ count ];
        int i = 0;
        while( tokens.hasMoreTokens() )
        {
            String pool = tokens.nextToken();
            try
            {
                // findPool throws NotFound for an unknown name; i does not advance then, so the
                // next found pool fills the same slot.
                m_pools[ i ] = PoolHelper.narrow( ns.findPool( pool ) );
                m_poolNames[ i ] = new String( pool );
                i ++;
            }
            catch(NotFound nfe)
            {
                // try next pool
            }
        }
        // Trims both arrays to the found count: "a;b;c" with b unknown gives count 3, ends with i
        // = 2, and leaves [a, c].
        m_poolNames = Arrays.copyOf( m_poolNames, i );
        m_pools = Arrays.copyOf( m_pools, i );
    }

    /**
     * Runs in the thread that constructs the client, from the DtsClientThread constructor. With
     * two pools, nextInt(2) returns 0 or 1 and the matching name and reference are paired.
     */
    private synchronized PoolName getPool()
    {
        int index = rand.nextInt( m_pools.length );  // random index from 0 to m_pools.length - 1
        String poolName = m_poolNames[ index ];
        Pool pool = m_pools[ index ];
        return new PoolName( new String( poolName ), pool);
    }

    /**
     * Each thread holds one pool for its whole life and runs one mode's workload in run.
     */
    private class DtsClientThread extends Thread
    {
        private boolean m_stopped = false;
        private PoolName m_pn;
        private Pool m_pool;

        public DtsClientThread( String name )
        {
            super(name);
            // The pool is chosen once at construction, so every task of this thread goes to the
            // same pool.
            m_pn = getPool();
            m_pool = m_pn.m_pool;
        }

        /**
         * Fetches a page whose server reports a content length. Without one it returns a fixed
         * message instead of the page, and on a malformed URL or I/O error it returns "ERROR"; in
         * mode 7 that text is then sent as the task payload.
         */
        public String getURLContents( String url )
        {
            URL u;
            URLConnection uc;
            int contentLength;

            try
            {
                u = new URL(url);
                uc = u.openConnection();
                contentLength = uc.getContentLength();

                // We only want things that have a content length
                if (contentLength < 0)
                    return new String( "Cannot retrieve page" );

                DataInputStream in =
                    new DataInputStream( uc.getInputStream() );

                // Read the input stream
                byte b[] = new byte[ contentLength ];
                try
                {
                    in.readFully(b, 0, contentLength);
                }
                finally
                {
                    in.close();
                }
                // Bytes are decoded with the platform default charset.
                String page=new String( b );
                // Printing the page is the page output that the usage text lists for mode 7.
                System.out.println( page );
                return( page );
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            return( new String( "ERROR" ) );
        }

        /**
         * Reads the whole file in one read call. A missing file has length 0 and gives an empty
         * string; other read errors are printed and the buffer is returned as filled so far.
         */
        public String getFileContents( String fileName )
        {
            File file = new File( fileName );
            byte[] buffer = new byte[ (int) file.length() ];
            FileInputStream f_in = null;
            try
            {
                f_in = new FileInputStream( file );
                f_in.read( buffer );
                f_in.close();
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
            return( new String( buffer ) );
        }

        /**
         * Each line, empty lines included, becomes its own single-task executeTasks call, which
         * logs its own timing.
         */
        public void translateLineByLine( String fileName )
        {
            BufferedReader in = null;
            try
            {
                in = new BufferedReader( new InputStreamReader( new FileInputStream( fileName ) ) );
                String line;
                try
                {
                    while( ( line = in.readLine() ) != null )
                    {
                        executeTasks( 1, line );
                    }
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
                finally
                {
                    in.close();
                }
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }

        /**
         * Reads all lines first and then sends them together as one batch through the String array
         * overload of executeTaskArray, so the logged time covers the whole batch call.
         */
        public void translateAllLines( String fileName )
        {
            BufferedReader in = null;
            try
            {
                in = new BufferedReader( new InputStreamReader( new FileInputStream( fileName ) ) );
                String line;
                try
                {
                    List lines = new ArrayList();
                    m_log.debug( "Reading..." );
                    while( ( line = in.readLine() ) != null )
                    {
                        lines.add( line );

                    }
                    m_log.debug( "Running..." );
                    String[] inputs = (String[]) lines.toArray( new String[ lines.size() ] );
                    executeTaskArray( lines.size(), inputs );
                }
                catch( IOException e )
                {
                    e.printStackTrace();
                }
                finally
                {
                    in.close();
                }
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }

        /**
         * Non-file modes send the fixed payload below. Modes 6 to 9 use m_url, which stays null
         * when no extra argument was given, and mode 11 writes the file text held by this client.
         */
        public void run()
        {
            String taskPayload = new String( "Das Programm läuft" );
            switch( m_mode )
            {
                case 1:
                    writeLotOfTasks( m_tasks, taskPayload );
                    break;

                case 2:
                    synchWriteLotOfTasks( m_tasks, taskPayload );
                    break;

                case 3:
                    executeTasks( m_tasks, taskPayload );
                    break;

                case 4:   // array exec
                    executeTaskArray( m_tasks, taskPayload );
                    break;

                case 5:
                    synchExecuteTasks( m_tasks, taskPayload );
                    break;

                case 6:
                    executeTasks( 1, getFileContents( m_url ) );
                    break;

                case 7:
                    executeTasks( 1, getURLContents( m_url ) );
                    break;

                case 8:
                    translateLineByLine( m_url );
                    break;

                case 9:
                    translateAllLines( m_url );
                    break;

                case 10:
                    endlessExecTasks( taskPayload, m_sample );
                    break;

                case 11:
                    writeLotOfTasks( 1, m_fileContents );
                    break;
            }
        }

        /**
         * Joins the barrier and then executes the same Task object over and over. Completion
         * counts are shared by all threads, and whichever thread brings the combined count to a
         * multiple of sample logs that sample's rate. A sample of 0 makes the modulo throw
         * ArithmeticException.
         */
        private void endlessExecTasks( String taskPayload, int sample )
        {
            synchronized( clientCoordinator )
            {
                clientCounter ++;
                try
                {
                    clientCoordinator.wait();
                }
                catch( InterruptedException e )
                {
                }
            }
            Task t;
            // The task is built once, outside the loop; each run sends it again.
            if(m_taskSize > 0)
                t = createNewTask( m_taskSize );
            else
                t = createNewTask( taskPayload );

            for(;;)
            {
                // Clear the output parameters and the state before each new run, so a run that
                // throws is counted as failed.
                t.m_outputParams = new Parameter[ 0 ];
                t.m_state = TaskState.TS_ERROR;
                try
                {
                    // On success the returned task replaces t; on an exception t keeps the
                    // TS_ERROR state set just before the call.
                    t= m_pool.executeTask( t, m_timeout );
                }
                catch( PoolException e )
                {
                    m_log.error( "Error during task execution: " + e.description );
                }
                catch(Exception e)
                {
                    m_log.error( "Error during task execution" );
                    e.printStackTrace();
                }
                synchronized( clientCoordinator )
                {
                    if( t.m_state == TaskState.TS_DONE )
                        execTasks ++;
                    else
                    {
                        m_log.debug( "Task failed: " + t.m_id );
                        failTasks ++;
                    }
                    // With sample 100, the 100th, 200th and later completion, counting successes
                    // and failures together, reports; the rate is sample divided by seconds since
                    // execTimer, which is then reset for the next sample.
                    if( 0 == (execTasks + failTasks) % sample )
                    {
                        long endTime = System.currentTimeMillis();
                        m_log.info( " (" + execTasks + "/" + failTasks + ") " + sample + " tasks executed in " + (endTime - execTimer) / 1000.f +
                                    " seconds, " + (sample  / ( (endTime - execTimer) / 1000.f )) + " tps." );
                        execTimer = endTime;
                    }
                }
            }
        }

        /**
         * Writes tasks one by one without waiting for them to execute and logs the count and rate.
         * Failed writes are logged but still counted, since i counts attempts.
         */
        private void writeLotOfTasks( int tasks, String taskPayload )
        {
            int i = 0;
            long startTime = System.currentTimeMillis();
            // ++i <= tasks runs the body tasks times and leaves i at tasks + 1, so the decrement
            // below restores the attempt count: for 3 tasks, i takes 1, 2, 3, stops at 4 and is
            // reported as 3.
            while(! m_stopped && ++i <= tasks)
            {
                Task t;
                t = createNewTask( taskPayload );
                try
                {
                    String taskid = m_pool.writeTask( t, m_timeout );
                    m_log.debug( "Write new task to pool " + m_pn.m_poolName + " --> " + taskid );
                }
                catch( PoolException e )
                {
                    m_log.error( "Could not write task: " + e.description );
                }
            }
            i--;
            long endTime = System.currentTimeMillis();
            // Rate uses milliseconds directly: 100 tasks in 500 ms gives 1000 * 100 / 500 = 200
            // tps.
            m_log.info( "" + i + " tasks written in " + (endTime - startTime) / 1000.f +
                        " seconds, " + (1000.f * i / (endTime - startTime) ) + " tps." );
        }

        /**
         * Mode 2 wrapper: waits at the start barrier and then writes. The decrement afterwards
         * happens under the lock, and main reads the counter only before releasing the barrier.
         */
        private void synchWriteLotOfTasks( int tasks, String taskPayload )
        {
            synchronized( clientCoordinator )
            {
                clientCounter ++;
                try
                {
                    clientCoordinator.wait();
                }
                catch( InterruptedException e )
                {
                }
            }
            writeLotOfTasks( tasks, taskPayload );
            synchronized( clientCoordinator )
            {
                clientCounter --;
            }
        }

        /**
         * Mode 5 wrapper: same barrier as synchWriteLotOfTasks, then executes tasks one at a time.
         */
        private void synchExecuteTasks( int tasks, String taskPayload )
        {
            synchronized( clientCoordinator )
            {
                clientCounter ++;
                try
                {
                    clientCoordinator.wait();
                }
                catch( InterruptedException e )
                {
                }
            }
            executeTasks( tasks, taskPayload );
            synchronized( clientCoordinator )
            {
                clientCounter --;
            }
        }

        /**
         * Executes tasks one at a time and discards each result, so the logged count includes
         * tasks that ended in error. Only PoolException is caught; any other exception ends the
         * thread.
         */
        private void executeTasks( int tasks, String taskPayload )
        {
            int i = 0;
            long startTime = System.currentTimeMillis();
            while(! m_stopped && ++i <= tasks)
            {
                Task t;
                t = createNewTask( taskPayload );
                try
                {
                    m_pool.executeTask( t, m_timeout );
                }
                catch( PoolException e )
                {
                    m_log.error( "Error during task execution: " + e.description );
                }
            }
            i--;
            long endTime = System.currentTimeMillis();
            m_log.info( "" + i + " tasks executed in " + (endTime - startTime) / 1000.f +
                        " seconds, " + (1000.f * i / (endTime - startTime) ) + " tps." );
        }

        /**
         * Sends a batch with one payload per task; tasks must not exceed taskPayloads.length. If
         * the call throws, t still holds the local tasks in TS_ERROR, so the success count j is 0.
         */
        private void executeTaskArray( int tasks, String[] taskPayloads )
        {
            long startTime = System.currentTimeMillis();
            Task[] t = new Task[ tasks ];
            for(int i = 0; i < tasks; ++ i)
                t[ i ] = createNewTask( taskPayloads[ i ] );
            if( ! m_stopped)
            {
                try
                {
                    // The returned array replaces t, so the state check below reads the states the
                    // pool sent back.
                    t = m_pool.executeTasks( t, m_timeout );
                }
                catch( PoolException e )
                {
                    m_log.error( "Error during task execution: " + e.description );
                }
            }
            int j = 0;
            for(int i = 0; i < tasks; i ++)
                if( t[ i ].m_state == TaskState.TS_DONE )
                    j++;
            long endTime = System.currentTimeMillis();
            m_log.info( "" + j + "/" + tasks + " tasks executed in " + (endTime - startTime) / 1000.f +
                        " seconds, " + (1000.f * j / (endTime - startTime) ) + " tps." );
        }

        /**
         * Same as the array overload above, but every task carries the same payload and the id of
         * each task not in TS_DONE is logged.
         */
        private void executeTaskArray( int tasks, String taskPayload )
        {
            long startTime = System.currentTimeMillis();
            Task[] t = new Task[ tasks ];
            for(int i = 0; i < tasks; ++ i)
                t[ i ] = createNewTask( taskPayload );
            if( ! m_stopped)
            {
                try
                {
                    t = m_pool.executeTasks( t, m_timeout );
                }
                catch( PoolException e )
                {
                    m_log.error( "Error during task execution: " + e.description );
                }
            }
            int j = 0;
            for( int i = 0; i < tasks; i ++ )
            {
                if( t[ i ].m_state == TaskState.TS_DONE )
                    j++;
                else
                {
                    m_log.error( "Task not executed :" + t[ i ].m_id );
                }
            }
            long endTime = System.currentTimeMillis();
            m_log.info( "" + j + "/" + tasks + " tasks executed in " + (endTime - startTime) / 1000.f +
                        " seconds, " + (1000.f * j / (endTime - startTime) ) + " tps." );
        }

        /**
         * Uses the direction from -direction, default GERMAN-ENGLISH.
         */
        private Task createNewTask( String taskPayload )
        {
            return createNewTask( taskPayload, m_direction );
        }

        /**
         * Builds a task with one INPUT parameter of taskSize zero bytes and no outputs, used by
         * mode 10 when -tsize is positive; the id is empty and the state starts as TS_ERROR, so a
         * run that is never completed counts as failed.
         */
        private Task createNewTask( int taskSize )
        {
            Parameter[] inputList;
            Parameter[] outputList;

            inputList = new Parameter[ 1 ];
            outputList = new Parameter[ 0 ];
            inputList[ 0 ] = new Parameter(
                                            "INPUT",
                                            ParameterType.FILE_T,
                                            new ParameterValue( new byte[ taskSize ] ) );

            return new Task( "", m_service,
                             TaskState.TS_ERROR,
                             TaskPrio.HIGH,
                             inputList,
                             outputList,
                             0L,
                             0L,
                             0L,
                             0L,
                             m_name, "", RemoveReason.RR_NONE );
        }

        /**
         * Builds a task with three inputs (payload, direction, document id) and four empty
         * outputs. getBytes uses the platform default charset, so the bytes sent for a non-ASCII
         * payload such as the default one depend on the platform.
         */
        private Task createNewTask( String taskPayload, String direction )
        {
            Parameter[] inputList;
            Parameter[] outputList;

            inputList = new Parameter[ 3 ];
            outputList = new Parameter[ 4 ];
            inputList[ 0 ] = new Parameter(
                                            "INPUT",
                                            ParameterType.FILE_T,
                                            new ParameterValue( taskPayload.getBytes() ) );
            inputList[ 1 ] = new Parameter(
                                "TRANSLATION_DIRECTION",
                                ParameterType.STRING_T,
                                new ParameterValue( direction.getBytes() ) );
            inputList[ 2 ] = new Parameter( "DOCUMENT",
                                            ParameterType.STRING_T,
                                            new ParameterValue( m_fileID.getBytes() ) );
            outputList[ 0 ] = new Parameter( "OUTPUT", ParameterType.FILE_T, new ParameterValue( "".getBytes() ) );
            outputList[ 1 ] = new Parameter( "GLOSSARY", ParameterType.FILE_T, new ParameterValue( "".getBytes() ) );
            outputList[ 2 ] = new Parameter( "SELECTION_LIST", ParameterType.FILE_T, new ParameterValue( "".getBytes() ) );
            outputList[ 3 ] = new Parameter( "NEW_WORDS_LIST", ParameterType.FILE_T, new ParameterValue( "".getBytes() ) );

            return new Task( "", m_service,
                             TaskState.TS_ERROR,
                             TaskPrio.HIGH,
                             inputList,
                             outputList,
                             0L,
                             0L,
                             0L,
                             0L,
                             m_name, "", RemoveReason.RR_NONE );
        }
    }

    /**
     * Pairs a pool reference with its name so that log lines can name the pool a thread writes to.
     */
    private final class PoolName
    {
        private Pool m_pool;
        private String m_poolName;

        public PoolName( String poolName, Pool pool )
        {
            m_pool = pool;
            m_poolName = poolName;
        }
    }

}
