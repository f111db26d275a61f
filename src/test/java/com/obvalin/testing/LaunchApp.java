package com.obvalin.testing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The program's start, run on demand (Surefire's default includes don't match this name):
 * <pre>mvn -q test -Dtest=LaunchApp -Dsteps="type:etEmail=agent1@example.com;type:etPassword=secret1;click:btnSignIn"</pre>
 * Starts the stand-in server in-process, launches the app's launcher and runs the steps: {@code type:id=text},
 * {@code click:id}, {@code back}, {@code wait} (let the splash and other delays pass). After each step it prints the
 * visible view tree and saves a screenshot under target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    private AppDriver driver;

    @Test
    public void run() throws Exception {
        driver = new AppDriver();
        System.out.println("stand-in server: " + driver.server.url());
        driver.launch();
        show(0, "start");
        String steps = System.getProperty("steps", "wait");
        int n = 1;
        for (String step : steps.split(";")) {
            step = step.trim();
            if (step.isEmpty()) continue;
            if (step.equals("wait")) {
                driver.waitFor(3000);
            } else if (step.equals("back")) {
                driver.back();
            } else if (step.startsWith("click:")) {
                driver.click(step.substring(6));
            } else if (step.startsWith("type:")) {
                String[] kv = step.substring(5).split("=", 2);
                driver.type(kv[0], kv.length > 1 ? kv[1] : "");
            } else {
                throw new IllegalArgumentException("unknown step: " + step);
            }
            show(n++, step);
        }
    }

    private void show(int n, String step) throws Exception {
        System.out.println("---- " + n + ": " + step);
        System.out.print(driver.tree());
        java.io.File shot = driver.screenshot(String.format("%02d-%s", n, driver.current().getClass().getSimpleName()));
        if (shot != null) System.out.println("screenshot: " + shot);
    }

    @After
    public void tearDown() {
        if (driver != null) driver.stop();
    }
}
