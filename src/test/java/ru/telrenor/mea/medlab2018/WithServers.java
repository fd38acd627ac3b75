package ru.telrenor.mea.medlab2018;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** Base of the job tests: the API server stand-in runs, fresh from its data file, for each class. */
public abstract class WithServers {

    @BeforeClass
    public static void startServer() throws Exception {
        // A new process per class, so data changed by one class never reaches the next.
        Servers.startApi();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        Servers.stopApi();
    }
}
