// Stand-in for the RLM client library's available product. The stand-in finds no products,
// so none is ever made; its members exist for the compiler.
package melvotra.license3;

public class RlmAvailableProduct {
	public int getCount() {
		return 0;
	}

	public int getCurrentInUse() {
		return 0;
	}
}
