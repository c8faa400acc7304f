/*
 * Holds three integer resource identifiers for the delta formats, each assigned once in the static
 * initializer.
 */
package app.fennera.support;

public final class ResourceIds {
	
    public static final int delta_changed_header_format;
    
    public static final int delta_inserted_format;
    
    public static final int delta_removed_format;
    
    
    static {
        delta_changed_header_format = 0x7f090193;
        delta_inserted_format = 0x7f090194;
        delta_removed_format = 0x7f090195;
	}
}
