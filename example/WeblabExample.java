/*
 * Drives one manager through the library's main calls against the weblab service whose base URL is
 * the first argument. It registers two weblabs and prints their treatments before and after the
 * first fetch. It then triggers one, registers a third through isEnabled, switches to a second
 * session, and pauses refresh to show a trigger being refused. awaitFetch polls getTreatment until
 * a value other than DEF_T arrives, while the update listener prints every weblab the manager
 * broadcasts.
 */
import com.amazon.mwl.sdk.bdo.ClientWeblab;
import com.amazon.mwl.sdk.bdo.IWeblab;
import com.amazon.mwl.sdk.config.ClientContext;
import com.amazon.mwl.sdk.config.RuntimeConfig;
import com.amazon.mwl.sdk.config.UserContext;
import com.amazon.mwl.sdk.exception.MobileWeblabException;
import com.amazon.mwl.sdk.listener.IWeblabUpdateListener;
import com.amazon.mwl.sdk.manager.IWeblabManager;
import com.amazon.mwl.sdk.manager.WeblabManagerFactory;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;

/**
 * A short walk through the library against a weblab service.
 * Arguments: the service's base URL, and optionally the repoDir (a temp folder by default).
 */
public class WeblabExample {

	public static void main(String[] args) throws Exception {
		String baseUrl = args[0];
		// The backup file printed at the end lands in this folder, named after the client id
		// "example" given below.
		String repoDir = args.length > 1 ? args[1] : Files.createTempDirectory("weblabs").toString();
		IWeblabManager manager = WeblabManagerFactory.create(
				new UserContext(null, "MP1", "session-1", baseUrl),
				new ClientContext("example", "reader", "1.0"),
				new RuntimeConfig(repoDir),
				Arrays.asList(new ClientWeblab("READER_LAYOUT_1", true), new ClientWeblab("READER_FONT_2", false)));
		// Prints every weblab of each update, so fetch results show up between the printed
		// treatment lists.
		manager.addUpdateListener(new IWeblabUpdateListener() {
			public void onWeblabsUpdated(Collection<IWeblab> weblabs) {
				for (IWeblab weblab : weblabs) {
					System.out.println("  heard: " + weblab.getExperimentId() + " = " + weblab.getTreatment());
				}
			}
		});

		print(manager, "before the first fetch", "READER_LAYOUT_1", "READER_FONT_2");
		awaitFetch(manager, "READER_LAYOUT_1");
		print(manager, "after the first fetch", "READER_LAYOUT_1", "READER_FONT_2");

		manager.triggerExperiment("READER_FONT_2");
		System.out.println("triggerExperiment(READER_FONT_2) sent");

		// The first isEnabled call for an unregistered id registers it and returns true, and a
		// fetch for it follows, which awaitFetch waits out.
		System.out.println("isEnabled(READER_MARGIN_3): " + manager.isEnabled(new ClientWeblab("READER_MARGIN_3", false)));
		awaitFetch(manager, "READER_MARGIN_3");
		print(manager, "after registering READER_MARGIN_3", "READER_MARGIN_3");

		manager.setUserContext(new UserContext(null, "MP1", "session-2", baseUrl));
		awaitFetch(manager, "READER_LAYOUT_1");
		print(manager, "for session-2", "READER_LAYOUT_1", "READER_FONT_2", "READER_MARGIN_3");

		manager.setRefreshEnabled(false);
		try {
			manager.triggerExperiment("READER_FONT_2");
		} catch (MobileWeblabException e) {
			System.out.println("refresh paused, trigger refused: " + e.getMessage());
		}
		System.out.println("backup file: " + repoDir + "/example_weblabs.json");
		// The manager's thread pools keep the JVM up.
		System.exit(0);
	}

	private static void print(IWeblabManager manager, String when, String... experimentIds) {
		System.out.println("treatments " + when + ":");
		for (String experimentId : experimentIds) {
			System.out.println("  " + experimentId + " = " + manager.getTreatment(experimentId));
		}
	}

	/** Reads the weblab (a read of an expired entry starts a refresh) until it leaves DEF_T, for up to 10 s. */
	private static void awaitFetch(IWeblabManager manager, String experimentId) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		// Ends on the first non-DEF_T read or after about 100 reads 100 ms apart; a timeout
		// returns quietly, so the next print can still show DEF_T.
		while ("DEF_T".equals(manager.getTreatment(experimentId)) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
	}
}
