package unnamed;

/**
 * Stream che scarta tutto l'output, usato alla chiusura del programma
 */
final class NullOutputStream extends java.io.OutputStream {

	NullOutputStream(MainFrame frame) {
	}

	/**
	 * Every write overload is a no-op, so all output is discarded silently.
	 */
	@Override
	public void write(int b) {
	}
	@Override
	public void write(byte[] b) {
	}
	@Override
	public void write(byte[] b, int off, int len) {
	}
}
