package psi.bioreactor.server.db;

import java.nio.file.Files;
import java.sql.SQLException;

import org.h2.api.ErrorCode;
import org.h2.tools.Server;

/**
 * Starts, once per JVM, H2's TCP server on port 9092 over a temporary base directory.
 * Tests that need H2 call {@link #start()} and use their own database name. If another test JVM
 * already serves port 9092, that server is used.
 */
public final class H2TestServer
{
  private static boolean started;

  private H2TestServer()
  {
  }

  public static synchronized void start()
  {
    if (!started)
    {
      try
      {
        String dir = Files.createTempDirectory("h2test").toString();
        Server.createTcpServer("-tcpPort", "9092", "-baseDir", dir, "-ifNotExists").start();
      }
      catch (SQLException e)
      {
        if (e.getErrorCode() != ErrorCode.EXCEPTION_OPENING_PORT_2)
        {
          throw new IllegalStateException("Cannot start the H2 TCP server", e);
        }
      }
      catch (Exception e)
      {
        throw new IllegalStateException("Cannot start the H2 TCP server", e);
      }
      started = true;
    }
  }
}
