package biz.eltatec.DTSclient;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The DTS server stand-in in its own JVM, on a free HTTP port, logging to a file.
 */
public class ServerRun
{
    public final File dir;
    public final File iorFile;
    public final int port;
    private final File log;
    private final Process process;
    private int mark = 0;

    public ServerRun( String... components ) throws Exception
    {
        dir = Files.createTempDirectory( "dts" ).toFile();
        iorFile = new File( dir, "dts.ior" );
        log = new File( dir, "server.log" );
        try( ServerSocket s = new ServerSocket( 0 ) )
        {
            port = s.getLocalPort();
        }
        List<String> cmd = ProgramRun.javaCommand( "biz.eltatec.DTS.server.DtsServer", iorFile.getPath(), "" + port );
        cmd.addAll( Arrays.asList( components ) );
        process = new ProcessBuilder( cmd ).redirectErrorStream( true ).redirectOutput( log ).start();
        for(int i = 0; i < 300 && !iorFile.exists(); i++)
            Thread.sleep( 100 );
        if( !iorFile.exists() )
            throw new IllegalStateException( "stand-in did not start: " + logged() );
    }

    public String url()
    {
        return "http://localhost:" + port + "/dts.ior";
    }

    /** What the stand-in printed since the last call. */
    public String logged() throws Exception
    {
        String all = new String( Files.readAllBytes( log.toPath() ), StandardCharsets.UTF_8 );
        // Math.min keeps substring in range if the log is shorter than the mark.
        String since = all.substring( Math.min( mark, all.length() ) );
        mark = all.length();
        return since;
    }

    public void stop()
    {
        process.destroy();
    }

    public static int count( String text, String part )
    {
        int n = 0;
        // Each search resumes after the previous match, so matches never overlap: count("aaaa",
        // "aa") gives 2.
        for(int i = text.indexOf( part ); i >= 0; i = text.indexOf( part, i + part.length() ))
            n++;
        return n;
    }
}
