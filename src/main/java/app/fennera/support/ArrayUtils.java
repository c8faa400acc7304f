/*
 * Array helpers: boxing a char array, joining two arrays, and an emptiness check for collections
 * that also accepts null.
 */
package app.fennera.support;

import java.util.Arrays;
import java.util.Collection;

/**
 * Provides utilities for basic operations on arrays and collections.
 */

public class ArrayUtils {

	public static Character[] boxChars(char[] arg) {
		
		Character boxed[] = new Character[arg.length];
		for (int i = 0; i < arg.length; ++i) {
			boxed[i] = arg[i];
		}
		
		return boxed;
	}
	
	public static <T> T[] concat(T[] a, T[] b) {
		
		// The copy keeps a's runtime component type, and b is then written after a's elements. For
		// example, [1, 2] joined with [3] gives [1, 2, 3].
		T[] result = Arrays.copyOf(a, a.length + b.length);
		
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}
	
	public static boolean isEmpty(Collection container) {
		return (container == null) || container.isEmpty();
	}
}
