package biz.eltatec.DTSclient;

import static biz.eltatec.DTSclient.ServerRun.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class DtsClientTest
{
    /**
     * Shared by every test; mode 11 also writes its own files into server.dir.
     */
    private static ServerRun server;
    private static File text;

    @BeforeClass
    public static void startStandIn() throws Exception
    {
        server = new ServerRun( "pool:pool", "pool:pool2", "engine:TRANSLATE" );
        text = new File( server.dir, "text.txt" );
        // The lines are 4, 9 and 14 bytes long; with three newlines the file is 30 bytes. Modes 6,
        // 8 and 9 check these sizes.
        Files.write( text.toPath(), "eins\nzwei zwei\ndrei drei drei\n".getBytes() );
    }

    @AfterClass
    public static void stopStandIn()
    {
        server.stop();
    }

    /** DtsClient against the stand-in; stopAt ends an endless run. */
    private static ProgramRun client( String stopAt, String service, String mode, String... more ) throws Exception
    {
        // Moves the log mark to the end, so the next logged() returns only what this client run
        // caused.
        server.logged();
        // These eight arguments are what every mode needs; "-pool pool;pool2" names both
        // registered pools.
        List<String> args = new ArrayList<>( Arrays.asList( "-nsfile", server.iorFile.getPath(), "-pool", "pool;pool2",
                                                            "-service", service, "-mode", mode ) );
        args.addAll( Arrays.asList( more ) );
        ProgramRun r = ProgramRun.run( stopAt, DtsClient.class, args.toArray( new String[ 0 ] ) );
        // Every run must print its mode, which shows the client got past argument parsing before
        // the test checks anything else.
        assertTrue( r.output.toString(), r.printed( "Test mode is " + mode ) );
        return r;
    }

    @Test
    public void fewerThanEightArgumentsPrintsUsageAndExits1() throws Exception
    {
        // Only four arguments are given, so the client stops at the usage text.
        ProgramRun r = ProgramRun.run( null, DtsClient.class, "-pool", "pool", "-mode", "1" );
        assertEquals( 1, r.exitCode );
        assertTrue( r.output.toString(), r.printed( "Usage: dtsclient -nsfile" ) );
    }

    @Test
    public void noNsfileIsFatal() throws Exception
    {
        // This has eight arguments but no -nsfile, so no repository can be found and the client
        // exits with 1 after a FATAL line.
        ProgramRun r = ProgramRun.run( null, DtsClient.class, "-pool", "pool", "-mode", "1", "-service", "S", "-nTasks", "2" );
        assertEquals( 1, r.exitCode );
        assertTrue( r.output.toString(), r.printed( "FATAL" ) && r.printed( "CORBA initialization error or no repository found." ) );
    }

    @Test
    public void mode1WritesTasks() throws Exception
    {
        ProgramRun r = client( null, "TRANSLATE", "1", "-nTasks", "3" );
        assertEquals( 3, count( r.output.toString(), "Write new task to pool " ) );
        assertTrue( r.output.toString(), r.printed( "3 tasks written in" ) );
        assertEquals( 3, count( server.logged(), ": wrote pool" ) );
    }

    @Test
    public void mode2ClientsWriteTogether() throws Exception
    {
        // Three clients write two tasks each. Each client prints " 2 tasks written in", and the
        // total of 3 × 2 = 6 is printed with a capital T.
        ProgramRun r = client( null, "TRANSLATE", "2", "-nclients", "3", "-nTasks", "2" );
        assertEquals( 3, count( r.output.toString(), " 2 tasks written in" ) );
        assertTrue( r.output.toString(), r.printed( "6 Tasks written in" ) );
        assertEquals( 6, count( server.logged(), ": wrote pool" ) );
    }

    @Test
    public void mode3ExecutesOneByOne() throws Exception
    {
        ProgramRun r = client( null, "TRANSLATE", "3", "-nTasks", "3" );
        assertTrue( r.output.toString(), r.printed( "3 tasks executed in" ) );
        assertEquals( 3, count( server.logged(), "service TRANSLATE state TS_DONE inputs 3" ) );
    }

    @Test
    public void mode4ExecutesAnArray() throws Exception
    {
        ProgramRun r = client( null, "TRANSLATE", "4", "-nTasks", "3" );
        assertTrue( r.output.toString(), r.printed( "3/3 tasks executed in" ) );
        assertEquals( 3, count( server.logged(), "state TS_DONE" ) );
    }

    @Test
    public void mode4ReportsTasksWithNoEngineAsNotExecuted() throws Exception
    {
        // No engine is registered for NO-ENGINE, so both tasks stay TS_ERROR. The client counts 0
        // of 2 and reports each task as not executed.
        ProgramRun r = client( null, "NO-ENGINE", "4", "-nTasks", "2" );
        assertTrue( r.output.toString(), r.printed( "0/2 tasks executed in" ) );
        assertEquals( 2, count( r.output.toString(), "Task not executed :pool" ) );
        assertEquals( 2, count( server.logged(), "service NO-ENGINE state TS_ERROR" ) );
    }

    @Test
    public void mode5ClientsExecuteTogether() throws Exception
    {
        // Two clients times two tasks gives four executed tasks.
        ProgramRun r = client( null, "TRANSLATE", "5", "-nclients", "2", "-nTasks", "2" );
        assertTrue( r.output.toString(), r.printed( "4 Tasks executed in" ) );
        assertEquals( 4, count( server.logged(), "state TS_DONE" ) );
    }

    @Test
    public void mode6ExecutesAFile() throws Exception
    {
        client( null, "TRANSLATE", "6", text.getPath() );
        // The whole file goes out as one INPUT, so the logged size equals text.length(), which is
        // 30.
        assertTrue( server.logged().contains( "state TS_DONE inputs 3 INPUT " + text.length() + " bytes" ) );
    }

    @Test
    public void mode7ExecutesAPage() throws Exception
    {
        ProgramRun r = client( null, "TRANSLATE", "7", server.url() );
        long size = server.iorFile.length();
        assertTrue( r.output.toString(), r.printed( new String( Files.readAllBytes( server.iorFile.toPath() ) ).trim() ) );
        assertTrue( server.logged().contains( "state TS_DONE inputs 3 INPUT " + size + " bytes" ) );
    }

    @Test
    public void mode8ExecutesLineByLine() throws Exception
    {
        ProgramRun r = client( null, "TRANSLATE", "8", text.getPath() );
        // One task per line, so three reports of one task each. The INPUT sizes are the lines
        // without their newline: 4, 9 and 14.
        assertEquals( 3, count( r.output.toString(), " 1 tasks executed in" ) );
        String log = server.logged();
        assertTrue( log, log.contains( "INPUT 4 bytes" ) && log.contains( "INPUT 9 bytes" ) && log.contains( "INPUT 14 bytes" ) );
    }

    @Test
    public void mode9ExecutesAllLinesAsOneArray() throws Exception
    {
        ProgramRun r = client( null, "TRANSLATE", "9", text.getPath() );
        assertTrue( r.output.toString(), r.printed( "3/3 tasks executed in" ) );
        assertEquals( 3, count( server.logged(), "state TS_DONE" ) );
    }

    @Test
    public void mode10ReportsEverySample() throws Exception
    {
        // Mode 10 does not end by itself. stopAt kills the client at its first report, after one
        // sample of 5 tasks, each with a 7-byte input.
        ProgramRun r = client( "tasks executed in", "TRANSLATE", "10", "-nclients", "2", "-sample", "5", "-tsize", "7" );
        assertTrue( r.output.toString(), r.printed( " (5/0) 5 tasks executed in" ) );
        assertTrue( server.logged().contains( "state TS_DONE inputs 1 INPUT 7 bytes" ) );
    }

    @Test
    public void mode11WritesOneTaskPerListedFile() throws Exception
    {
        File a = new File( server.dir, "a.txt" );
        Files.write( a.toPath(), "abc".getBytes() );
        File list = new File( server.dir, "list.txt" );
        // The list names one file per line. Each listed file becomes one task whose INPUT is the
        // file's bytes and whose DOCUMENT is its path; for example, "abc" gives 3 bytes.
        Files.write( list.toPath(), (a.getPath() + "\n" + text.getPath() + "\n").getBytes() );
        client( null, "TRANSLATE", "11", list.getPath() );
        String log = server.logged();
        assertTrue( log, log.contains( "INPUT 3 bytes DOCUMENT " + a.getPath() ) );
        assertTrue( log, log.contains( "INPUT " + text.length() + " bytes DOCUMENT " + text.getPath() ) );
    }
}
