package app.fennera.support;

/**
 * The policy in force while no other is set: nothing counts as valid.
 */
class DefaultPolicy extends Validator {

	@Override
	public boolean isValid() {
		return false;
	}
}
