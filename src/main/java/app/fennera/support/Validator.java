/*
 * Defines an abstract class whose subclasses report validity only through isValid.
 */
package app.fennera.support;

public abstract class Validator {

  public abstract boolean isValid();
}
