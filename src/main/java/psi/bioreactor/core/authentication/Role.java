package psi.bioreactor.core.authentication;

/**
 * Role of a user; the commander shows raw traffic only to developers.
 */
public enum Role {
  DEVELOPER
}
