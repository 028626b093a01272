// Does the part that a JBoss AS 7 server does for JdbcLogger, and no more: creates the handler, sets
// its five properties to the MariaDB on this machine and attaches it to a java.util.logging logger.
// It is an example, not part of the library; the README gives the command that runs it.
import java.util.logging.Level;
import java.util.logging.Logger;

import com.cysalia.log.JdbcLogger;

public class JdbcLoggerExample {

	public static void main(String[] args) {
		JdbcLogger handler = new JdbcLogger();
		handler.setDriverClassName("org.mariadb.jdbc.Driver");
		handler.setJdbcUrl("jdbc:mariadb://localhost:3306/test");
		handler.setUsername("root");
		handler.setPassword("");
		handler.setLevelString("SEVERE");

		Logger logger = Logger.getLogger("example.jboss7");
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);

		logger.log(Level.SEVERE, "order {0} failed for {1}", new Object[] { "A-17", "alice" });
		logger.log(Level.SEVERE, "payment refused", new IllegalArgumentException("bad arg"));
		// Dropped: the handler stores only records of its levelString.
		logger.log(Level.WARNING, "disk almost full");
		handler.close();
	}
}
