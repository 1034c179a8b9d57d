package psi.bioreactor.server.authentication;

import java.sql.ResultSet;
import java.sql.SQLException;

import psi.bioreactor.core.authentication.PersonBase;

/**
 * A user of the server as stored in user_table: login, SHA-256 hex of the password, full name,
 * role key, e-mail and which events are mailed to the user.
 */
public class PersonImpl extends PersonBase {
  /** Which events a user receives. */
  public enum ReceivedEvents {
    NONE, CRITICAL, SEVERE, ALL
  }

  private String login;
  private String encryptedPwd;
  private String roleKey;
  private String email;
  private ReceivedEvents receivedEvents = ReceivedEvents.NONE;

  /** Reads a user_table row. */
  public void loadFromDb(ResultSet set) throws SQLException {
    id = set.getInt("user_id");
    login = set.getString("login");
    encryptedPwd = set.getString("pwd");
    fullName = set.getString("name");
    roleKey = set.getString("role");
    email = set.getString("email");
    receivedEvents = ReceivedEvents.valueOf(set.getString("received_events"));
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getLogin() {
    return login;
  }

  public void setLogin(String login) {
    this.login = login;
  }

  public String getEncryptedPwd() {
    return encryptedPwd;
  }

  public void setEncryptedPwd(String encryptedPwd) {
    this.encryptedPwd = encryptedPwd;
  }

  public String getName() {
    return fullName;
  }

  public void setName(String name) {
    fullName = name;
  }

  public String roleKey() {
    return roleKey;
  }

  public String getEmail() {
    return email;
  }

  public ReceivedEvents getReceivedEvents() {
    return receivedEvents;
  }
}
