/*
 * Writes Output text to standard out; append_ flushes, so a partial line shows at once.
 */
package splg.logoutput;

public class StdOutput implements Output {
	@Override
	public void append(String s) {
		System.out.println(s);
	}

	@Override
	public void append_(String s) {
		System.out.print(s);
		System.out.flush();
	}
}
