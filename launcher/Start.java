/*
 * Boots Equinox inside this JVM. main lists every jar in target/platform and then in target by
 * bundle symbolic name, and turns them into osgi.bundles entries. It fills the properties that
 * place the framework's areas under target/run and pick the application, then starts, runs and
 * shuts down the framework. The application's return value becomes the JVM's exit code.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the Eclipse platform in this JVM with every bundle in target/platform and target/ (this
 * plug-in and its client bundle), fresh areas under target/run, and the client bundle's
 * application named by the first argument; the other arguments go to the application. Ends the
 * JVM with the application's exit code. Run it through ../start.
 */
public class Start {

  private static final List<String> STARTED = Arrays.asList( "org.apache.felix.scr",
      "org.eclipse.equinox.common", "org.eclipse.equinox.event", "org.eclipse.core.runtime",
      "org.eclipse.equinox.app" );

  public static void main( String[] args ) {
    int exitCode = 1;
    try {
      // The start.target system property is required; without it new File(null) throws and the
      // exit code stays 1.
      File target = new File( System.getProperty( "start.target" ) );
      File run = new File( target, "run" );
      List<String> bundles = new ArrayList<String>();
      for ( File dir : new File[] { new File( target, "platform" ), target } ) {
        // A missing folder makes listFiles return null, which fails the sort and ends the run with
        // exit code 1.
        File[] jars = dir.listFiles( ( d, name ) -> name.endsWith( ".jar" ) );
        // Sorting gives the bundle list the same order on every run.
        Arrays.sort( jars );
        for ( File jar : jars ) {
          String name = symbolicName( jar );
          // Jars without a Bundle-SymbolicName are skipped, and so is the framework bundle, which
          // EclipseStarter already runs.
          if ( name != null && !name.equals( "org.eclipse.osgi" ) ) {
            // A reference:file: location installs each jar from where it lies, without copying it.
            bundles.add( "reference:file:" + jar.getAbsolutePath() + ( STARTED.contains( name ) ? "@start" : "" ) );
          }
        }
      }
      Map<String, String> properties = new HashMap<String, String>();
      properties.put( "osgi.bundles", String.join( ",", bundles ) );
      properties.put( "osgi.bundles.defaultStartLevel", "4" );
      properties.put( "osgi.install.area", new File( run, "install" ).toURI().toString() );
      properties.put( "osgi.configuration.area", new File( run, "configuration" ).toURI().toString() );
      properties.put( "osgi.instance.area", new File( run, "workspace" ).toURI().toString() );
      properties.put( "osgi.user.area", new File( run, "user" ).toURI().toString() );
      // osgi.clean discards cached framework state at each start.
      properties.put( "osgi.clean", "true" );
      properties.put( "eclipse.consoleLog", "true" );
      // The first argument names the application, so example gives
      // com.bea.workshop.common.model.tests.example.
      properties.put( "eclipse.application", "com.bea.workshop.common.model.tests." + args[0] );
      EclipseStarter.setInitialProperties( properties );
      EclipseStarter.startup( Arrays.copyOfRange( args, 1, args.length ), null );
      Object result = EclipseStarter.run( null );
      EclipseStarter.shutdown();
      // Any result that is not an Integer, including null, exits with 1.
      exitCode = result instanceof Integer ? (Integer) result : 1;
    } catch ( Throwable t ) {
      t.printStackTrace();
    }
    // Threads of a failed application would keep the JVM alive.
    System.exit( exitCode );
  }

  private static String symbolicName( File jar ) throws Exception {
    try ( JarFile file = new JarFile( jar ) ) {
      String name = file.getManifest() == null ? null : file.getManifest().getMainAttributes().getValue( "Bundle-SymbolicName" );
      // For a header such as org.foo;singleton:=true, this gives org.foo.
      return name == null ? null : name.split( ";" )[0].trim();
    }
  }
}
