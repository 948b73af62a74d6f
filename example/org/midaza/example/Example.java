/*
 * The example: runs the library as a caller would, over the runtime's stand-in loaded from a state
 * file and the repository's stand-in serving a folder, and prints what each job gives.
 * Arguments: the state file and the repository folder.
 */
package org.midaza.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.midaza.Component;
import org.midaza.lib.PackageManager;
import org.midaza.lib.PackageManager.NewVersionInfo;
import org.midaza.lib.PackageManager.UpdateOffer;
import org.midaza.path.PathUtil;
import org.midaza.stub.RepositoryServer;
import org.midaza.stub.StubRuntime;

/**************************************************************************
 * Example prints the results of PackageManager and PathUtil for a
 * runtime state and a repository folder.
 **************************************************************************
 */

public class Example {
	// The label and update package prefix of the program running this example
	private static final String UPDATE_LABEL = "Server";
	private static final String UPDATE_PREFIX = "SERVER-";

	/********************************************************************
	 * main runs the example.
	 * 
	 * @param args The state file and the repository folder
	 * @throws Exception if a file or the runtime fails
	 ********************************************************************
	 */
	public static void main(String[] args) throws Exception {
		StubRuntime runtime = new StubRuntime(Paths.get(args[0]));
		Path repository = Paths.get(args[1]);
		RepositoryServer server = new RepositoryServer(repository);

		try {
			runtime.saveProperty(null, "resourceHost", server.getHost());
			PackageManager manager = new PackageManager(runtime, runtime, runtime, "updateAgent",
					runtime, new Component() { });

			LinkedHashMap<String, Properties> available = new LinkedHashMap<String, Properties>();
			String msg = manager.getAvailablePackages(available);
			System.out.println("Available packages: " + (msg != null ? msg : available.keySet()));

			for (Map.Entry<String, Properties> entry : available.entrySet())
				System.out.println("  " + entry.getKey() + " enabled: " + manager.packageIsEnabled(
						entry.getValue(), runtime.getProperty(null, "updatesExpiry"),
						runtime.getProperty(null, "licenseType")));

			ArrayList<String> updates = new ArrayList<String>();
			msg = manager.getUpdateNames(updates);
			System.out.println("Queued updates: " + (msg != null ? msg : updates));

			UpdateOffer offer = manager.checkUpdateOffer("repository", false);
			System.out.println("Update offer: " + describe(offer));

			if (offer != null) {
				offer.writeOfferViewed();
				System.out.println("Update offer after it was viewed: " +
						describe(manager.checkUpdateOffer("repository", false)));
			}

			for (NewVersionInfo info : manager.getNewVersionInfo())
				System.out.println("New version: " + info.getName() + " " + info.getVersion() +
						(info.getVersionUpdate().isEmpty()
						? " -> new version " + info.getNewVersion() + " " + info.getNewVersionURL()
						: " -> version update " + info.getVersionUpdate() + " " +
								info.getVersionUpdateURL()));

			System.out.println("Program version of " + UPDATE_LABEL + ": " +
					manager.getPackageProgramVersion(UPDATE_LABEL));
			System.out.println("License notice (logged on standard error when due):");
			System.out.flush();
			manager.readPackageInfo(UPDATE_PREFIX, UPDATE_LABEL, -1);

			try (Stream<Path> files = Files.walk(repository)) {
				List<Path> list = files.filter(Files::isRegularFile).sorted()
						.collect(Collectors.toList());

				for (Path file : list)
					System.out.println("Repository file: " +
							PathUtil.getRelativeFilePath(repository, file) +
							" key hash " + PathUtil.getFileKeyHash(file));
			}
		} finally {
			server.stop();
		}
	}

	/********************************************************************
	 * describe returns a line for an update offer.
	 * 
	 * @param offer The offer or null
	 * @return The package offered and the package it updates
	 ********************************************************************
	 */
	private static String describe(UpdateOffer offer) {
		if (offer == null)
			return "none";

		return offer.getUpdatePackageProps().getProperty(".package") + " for " +
				offer.getPackageProps().getProperty(".package");
	}
}
