/*
 * Sends one GET through HTTPConnector to the URL in the url system property, then runs an AES
 * round trip and a two-step Tasks chain, printing each outcome. The connector's callbacks are
 * reached by idling Robolectric's main looper in a loop until one of them sets done. Nothing is
 * asserted, so a failed request is printed rather than failing the run.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, run under Robolectric, which plays the host's part:
 * mvn -q test -Dtest=Example -Durl=http://127.0.0.1:8000/items.json
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectorTransfer transfer = new ConnectorTransfer();
        transfer.setRequestUrl(System.getProperty("url", "http://127.0.0.1:8000/items.json"));

        // The one-element array lets the anonymous callbacks set a flag that the test thread
        // reads.
        final boolean[] done = new boolean[1];
        new HTTPConnector(context, transfer, new ServiceResponse() {
            @Override
            public void onSuccess(int responseCode, Object obj) {
                System.out.println("HTTP " + responseCode + ": " + obj);
                done[0] = true;
            }

            @Override
            public void onError(int errorCode, String errorMessage, String tag) {
                System.out.println("HTTP error " + errorCode + ": " + errorMessage + " (" + tag + ")");
                done[0] = true;
            }

            @Override
            public void onProgressUpdate(Object obj) {
            }
        }).execute();
        // Waits at most about 10 seconds (1000 rounds of 10 ms); if no callback arrives, the run
        // goes on to the crypto part anyway.
        for (int i = 0; i < 1000 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        String key = CryptoEngine.getSymmetricKey();
        String encrypted = CryptoEngine.EncryptMessage("hello", key);
        System.out.println("AES: " + encrypted + " -> " + CryptoEngine.DecryptMessage(encrypted, key));

        ExecutorService executor = Executors.newSingleThreadExecutor();
        Task<String> task = Tasks.callAsync(executor, () -> "task")
                .continueWith(executor, t -> t.getResult() + " continued");
        // Unlike the HTTP wait, this loop has no time limit; it polls until the continuation's
        // task completes.
        while (!task.isComplete()) {
            Thread.sleep(10);
        }
        System.out.println("Tasks: " + task.getResult());
        executor.shutdown();
    }
}
