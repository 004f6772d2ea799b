package melvotra.license3;

import melvotra.util.TypedProp;

/**
 * The license activation settings: where the license comes from, "server", "file" or "not_set" (both are tried).
 */
public class ActivationDlg {
	public static final TypedProp<String> PROP_LOCATION = new TypedProp<String>("License.location", "not_set");
}
