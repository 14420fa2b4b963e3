// Stand-in server: command-line entry, reading console lines from standard input while ticking every 50 ms.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A tick runs only after 50 ms pass without a console line, so time halts while lines run, unlike
 * a real server's fixed 50 ms ticks; end of input stops the server.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws InterruptedException {
        List<String> options = List.of(args);
        Optional<String> jar = options.stream().filter(a -> !a.startsWith("--")).findFirst();
        if (jar.isEmpty()) {
            System.err.println("Usage: java -jar standin-server-1.0-server.jar <plugin.jar> [--no-papi]");
            System.exit(2);
        }
        StandInServer server = StandInServer.start(Path.of("").toAbsolutePath(), new File(jar.get()), !options.contains("--no-papi"), System.out);
        System.out.println("Stand-in server ready. Type commands; 'stop' to quit.");
        LinkedBlockingQueue<Optional<String>> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(Optional.of(line));
            } catch (IOException e) {
                e.printStackTrace();
            }
            input.add(Optional.empty());
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        while (!server.isStopped()) {
            Optional<String> line = input.poll(50, TimeUnit.MILLISECONDS);
            if (line == null) server.tick();
            else if (line.isEmpty()) server.stop();
            else server.run(line.get());
        }
        System.exit(0);
    }
}
