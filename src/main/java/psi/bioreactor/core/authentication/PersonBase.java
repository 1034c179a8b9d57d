package psi.bioreactor.core.authentication;

/**
 * A user as the experiment and calibration code sees it: an id and a full name.
 */
public class PersonBase {

  protected int id;
  protected String fullName;

  public int getId() {
    return id;
  }

  public String getFullName() {
    return fullName;
  }
}
