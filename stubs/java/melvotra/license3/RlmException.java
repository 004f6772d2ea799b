// Stand-in for the RLM client library's exception (Reprise License Manager), which is not to be had here.
package melvotra.license3;

public class RlmException extends Exception {
	private final int d_code;

	public RlmException(int code, String message) {
		super(message);
		d_code = code;
	}

	public int getCode() {
		return d_code;
	}
}
