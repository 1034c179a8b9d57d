package psi.bioreactor.server.db;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import psi.bioreactor.server.authentication.PersonImpl;

/** Needs PostgreSQL on localhost:5432 with role brtest/brtest and database brdb_test. */
class PostgresTest
{
  @Test
  void schemaIsCreatedAndUsersAreStoredOnPostgres() throws Exception
  {
    Postgres db = new Postgres("localhost", "brdb_test", "brtest", "brtest");
    db.retryOpen();
    String login = "u" + System.nanoTime();
    try (Connection conn = db.createConnection())
    {
      PersonImpl user = new PersonImpl();
      user.setLogin(login);
      // the row is inserted, then the given "CALL IDENTITY()" fails: PostgreSQL has no IDENTITY()
      assertThrows(SQLException.class, () -> db.addUser(conn, user));
      boolean found = false;
      try (ResultSet set = db.loadUsers(conn))
      {
        while (set.next())
        {
          PersonImpl read = new PersonImpl();
          read.loadFromDb(set);
          found |= login.equals(read.getLogin());
        }
      }
      assertTrue(found);
    }
    finally
    {
      db.close();
    }
  }
}
