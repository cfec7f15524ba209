/*
 * Two static entry points take a receiver, an integer selector and parameters, and each returns
 * null.
 */
package unnamed;

public class Invoker {

	public static Object callMethod(Object receiver, final int method, Object[] parameters) throws Throwable {
		return null;
	}

	public static Object callMethodQuietly(Object receiver, final int method, Object[] parameters) throws Throwable {
		return null;
	}

}
