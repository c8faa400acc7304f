/*
 * Appends a short identity description of an object: its class name, an opening brace and its
 * identity hash in hex.
 */
package app.fennera.support;

public class ObjectDumper {

    /** Appends a description of the passed Object.
     */
    public static void appendDescription(Object o, StringBuilder sb) {
        if (o == null) {
            sb.append("null");
        } else {
            String name = o.getClass().getSimpleName();
            // Anonymous classes have an empty simple name, so the full name is cut after its last
            // dot, for example "a.b.Outer$1" becomes "Outer$1".
            if (name == null || name.length() <= 0) {
                name = o.getClass().getName();
                int dot = name.lastIndexOf('.');
                if (dot > 0) {
                    name = name.substring(dot + 1);
                }
            }
            sb.append(name);
            sb.append('{');
            sb.append(Integer.toHexString(System.identityHashCode(o)));
        }
    }
}
