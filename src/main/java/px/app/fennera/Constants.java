/*
 * Cannot be instantiated: its only constructor is private and it declares no members.
 */
package px.app.fennera;

public final class Constants {
    private Constants() {
        super();
    }
}
