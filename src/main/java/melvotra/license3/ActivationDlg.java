package melvotra.license3;

import melvotra.util.TypedProp;

/**
 * The licence activation settings: where the licence comes from, "server", "file" or "not_set" (both are tried).
 */
public class ActivationDlg {
	public static final TypedProp<String> PROP_LOCATION = new TypedProp<String>("License.location", "not_set");
}
