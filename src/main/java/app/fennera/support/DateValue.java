/*
 * A value that renders itself as display text through toText.
 */
package app.fennera.support;

public interface DateValue {
    String toText();
}
