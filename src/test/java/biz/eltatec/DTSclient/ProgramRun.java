package biz.eltatec.DTSclient;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a program's main in its own JVM, as a user does, since main calls System.exit.
 */
public class ProgramRun
{
    public final StringBuilder output = new StringBuilder();
    public int exitCode = -1;

    /** Runs to the end, or until a line holds stopAt (then the JVM is stopped); null waits for the end. */
    public static ProgramRun run( String stopAt, Class<?> main, String... args ) throws Exception
    {
        Process p = new ProcessBuilder( javaCommand( main.getName(), args ) ).redirectErrorStream( true ).start();
        ProgramRun r = new ProgramRun();
        try( BufferedReader in = new BufferedReader( new InputStreamReader( p.getInputStream() ) ) )
        {
            String line;
            while( (line = in.readLine()) != null )
            {
                r.output.append( line ).append( '\n' );
                if( stopAt != null && line.contains( stopAt ) )
                {
                    p.destroy();
                    break;
                }
            }
        }
        if( !p.waitFor( 60, TimeUnit.SECONDS ) )
            p.destroyForcibly();
        r.exitCode = p.waitFor();
        return r;
    }

    /** java with this JVM's class path, starting mainClass with args. */
    public static List<String> javaCommand( String mainClass, String... args )
    {
        List<String> cmd = new ArrayList<>();
        cmd.add( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java" );
        cmd.add( "-cp" );
        cmd.add( System.getProperty( "java.class.path" ) );
        cmd.add( mainClass );
        for(String a : args)
            cmd.add( a );
        return cmd;
    }

    public boolean printed( String text )
    {
        return output.indexOf( text ) >= 0;
    }
}
