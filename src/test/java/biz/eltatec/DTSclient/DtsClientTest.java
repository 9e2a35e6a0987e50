package biz.eltatec.DTSclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DtsClientTest
{
    @Test
    public void fewerThanEightArgumentsPrintsUsageAndExits1() throws Exception
    {
        ProgramRun r = ProgramRun.run( null, DtsClient.class, "-pool", "pool", "-mode", "1" );
        assertEquals( 1, r.exitCode );
        assertTrue( r.output.toString(), r.printed( "Usage: dtsclient -nsfile" ) );
    }

    @Test
    public void noNsfileIsFatal() throws Exception
    {
        ProgramRun r = ProgramRun.run( null, DtsClient.class, "-pool", "pool", "-mode", "1", "-service", "S", "-nTasks", "2" );
        assertEquals( 1, r.exitCode );
        assertTrue( r.output.toString(), r.printed( "FATAL" ) && r.printed( "CORBA initialization error or no repository found." ) );
    }
}
