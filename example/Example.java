/*
 * Shows three library calls from a caller's side: parsing a duration written as text, running the
 * external echo command and reading back what it printed, and passing a result from a one-thread
 * pool to the main thread through a Promise. The worker fills the Promise with accept, and the
 * main thread reads it with claim.
 */
import com.e1c.chassis.gears.concurrent.CustomThreadPoolExecutor;
import com.e1c.chassis.gears.concurrent.Promise;
import com.e1c.chassis.gears.process.executors.ProcessExecutorsFactory;
import com.e1c.chassis.gears.time.Durations;

import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Uses the library as a caller would; see the README for the command that starts it.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        System.out.println("Durations.fromString(\"2500 ms\") = " + Durations.fromString("2500 ms"));

        String out = new ProcessExecutorsFactory().routineExecutorBuilder()
                .command("echo", "hello from echo")
                .build()
                .func()
                .content();
        // echo ends its output with a line break, so print adds none of its own.
        System.out.print("echo printed: " + out);

        CustomThreadPoolExecutor pool =
                new CustomThreadPoolExecutor(1, 1, Duration.ofSeconds(1), new LinkedBlockingQueue<>());
        Promise<String> promise = new Promise<>();
        pool.execute(() -> promise.accept("done on " + Thread.currentThread().getName()));
        System.out.println("promise claimed: " + promise.claim());
        pool.shutdown();
    }
}
