/*
 * Replacement for the hospital server (stubs/server): not the real server, a small working stand-in
 * that answers the app's requests from the data file hospital.xml.
 *
 * Start: javac -d target/server stubs/server/*.java && java -cp target/server server.HospitalServer [host] [port] [data file]
 * (127.0.0.1, 42000 and stubs/server/hospital.xml by default; the web services listen on port + 1).
 * Each line typed on its standard input is a console command (e.g. "alarm ..."); the data file's
 * <event after="seconds">command</event> lines run by themselves.
 */
package server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;

/** The server: the app's socket, the web services, the console and the timed events. */
public final class HospitalServer {

    /** What answers one request command. */
    public interface Handler {
        void handle(Session session, Message request) throws Exception;
    }

    /** What runs one console command; args[0] is the command word. */
    public interface Command {
        void run(String[] args) throws Exception;
    }

    /** The services, each registering the handlers of its requests. */
    private static final List<Consumer<HospitalServer>> SERVICES = List.of(
            CoreService::register,
            ScmService::register,
            AlarmFilterService::register,
            UserService::register,
            IdentityService::register,
            VitalSignsService::register,
            VitalsService::register,
            DiaryService::register,
            OnlineService::register,
            AlarmStatisticsService::register,
            SystemStatusService::register,
            IndicationsService::register,
            VoiceService::register,
            ResourceService::register,
            MyPatientsService::register,
            LogService::register,
            CollectService::register,
            BcmaService::register,
            AlarmExtrasService::register,
            ZentalinService::register);

    private final String host;
    private final Hospital hospital;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "hospital-timer");
        t.setDaemon(true);
        return t;
    });
    private final ServerSocket socket;
    private final HttpServer http;
    private volatile boolean verbose = true;

    public HospitalServer(String host, int port, int httpPort, File data) throws Exception {
        this.host = host;
        this.hospital = new Hospital(data);
        InetAddress address = InetAddress.getByName(host);
        this.socket = new ServerSocket(port, 50, address);
        this.http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
        for (Consumer<HospitalServer> service : SERVICES)
            service.accept(this);
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 42000;
        File data = new File(args.length > 2 ? args[2] : "stubs/server/hospital.xml");
        HospitalServer server = new HospitalServer(host, port, port + 1, data);
        server.start();
        System.out.println("hospital server on " + host + ":" + server.port() + ", web services on "
                + server.baseUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null)
            server.console(line);
        Thread.currentThread().join();
    }

    /** Accepts the apps' connections, serves the web services and schedules the data file's events. */
    public void start() {
        this.http.start();
        Thread accept = new Thread(() -> {
            while (!this.socket.isClosed()) {
                try {
                    Socket client = this.socket.accept();
                    Session session = new Session(this, client);
                    this.sessions.add(session);
                    Thread t = new Thread(session, "hospital-session");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (!this.socket.isClosed())
                        log("accept: " + e);
                }
            }
        }, "hospital-accept");
        accept.setDaemon(true);
        accept.start();
        for (Element event : this.hospital.all("event")) {
            String line = event.getTextContent().trim();
            long after = (long) (Double.parseDouble(event.getAttribute("after")) * 1000);
            this.timer.schedule(() -> console(line), after, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the task every period (milliseconds) from now on, as a device streaming its data would. */
    public void every(long period, Runnable task) {
        this.timer.scheduleAtFixedRate(task, period, period, TimeUnit.MILLISECONDS);
    }

    /** Stops listening and closes every connection. */
    public void stop() {
        try {
            this.socket.close();
        } catch (IOException ignored) {
        }
        this.http.stop(0);
        this.timer.shutdownNow();
        for (Session session : this.sessions)
            session.close();
    }

    public int port() {
        return this.socket.getLocalPort();
    }

    public int httpPort() {
        return this.http.getAddress().getPort();
    }

    /** The address of the web services, as GetApiServicesConfig_RS hands it out. */
    public String baseUrl() {
        return "http://" + this.host + ":" + httpPort();
    }

    public Hospital hospital() {
        return this.hospital;
    }

    public List<Session> sessions() {
        return this.sessions;
    }

    /** Prints the messages that come and go (on by default). */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** Registers the handler of a request command, or of "Destination/Command" where managers share a command. */
    public void on(String command, Handler handler) {
        this.handlers.put(command, handler);
    }

    /** Registers a console command. */
    public void command(String word, Command command) {
        this.commands.put(word, command);
    }

    /** Registers a web service path (a prefix, as the JDK's server matches it). */
    public void http(String path, HttpHandler handler) {
        this.http.createContext(path, exchange -> {
            synchronized (this) {
                try {
                    log("http " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
                    handler.handle(exchange);
                } catch (Exception e) {
                    log("http failed: " + e);
                    Http.send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            }
        });
    }

    /** Runs one console line, as typed on the standard input. */
    public synchronized void console(String line) {
        String[] args = line.trim().split("\\s+");
        if (args[0].isEmpty())
            return;
        Command command = this.commands.get(args[0]);
        if (command == null) {
            System.out.println("unknown command: " + args[0] + " (known: " + this.commands.keySet() + ")");
            return;
        }
        try {
            command.run(args);
        } catch (Exception e) {
            System.out.println(args[0] + " failed: " + e);
        }
    }

    /** Sends a message to every connected app. */
    public void push(String source, String destination, String command, String body) {
        push(session -> true, source, destination, command, body);
    }

    /** Sends a message to the connected apps that the filter takes. */
    public void push(Predicate<Session> to, String source, String destination, String command, String body) {
        String message = Message.build(source, destination, command, null, null, body);
        for (Session session : this.sessions)
            if (to.test(session))
                session.send(message);
    }

    synchronized void dispatch(Session session, Message request) throws Exception {
        Handler handler = request.command == null ? null
                : this.handlers.getOrDefault(request.destination + "/" + request.command, this.handlers.get(request.command));
        if (handler == null) {
            log("no handler for " + request.command);
            return;
        }
        handler.handle(session, request);
    }

    void closed(Session session) {
        this.sessions.remove(session);
    }

    void log(String text) {
        if (this.verbose)
            System.out.println(text);
    }
}
