/*
 * Runs TestDllProj.exe from the working directory with the argument "License" and blocks until it
 * exits; launch or wait failures are only printed.
 */
package melvotra.license3;

import java.io.IOException;

public class DelphiThread implements Runnable{

	@Override
	public void run() {
		String modelPath = System.getProperty("user.dir");
		String dirs = "TestDllProj.exe";
		// Joined with a backslash, so a user.dir of C:\app gives C:\app\TestDllProj.exe.
		String inputFile = modelPath+"\\"+dirs;
		Runtime rt = Runtime.getRuntime();
		String[] commands = {inputFile,"License"};                  // Exe file
		Process proc = null;

		try {
			proc = rt.exec(commands);
			try {
				// The exit code that waitFor returns is discarded.
				proc.waitFor();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
