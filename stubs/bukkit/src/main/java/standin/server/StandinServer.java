// Stand-in server: loads plug-in jars from <root>/plugins, runs a main thread ticking 20 times a second,
// takes console lines, and keeps a Netty game port that echoes what it receives.
package standin.server;

import java.io.*;
import java.lang.reflect.*;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.JarFile;
import java.util.logging.*;
import java.util.zip.ZipEntry;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.server.ServerLoadEvent;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The server; it is also its own plug-in manager and scheduler. */
public final class StandinServer implements Server, PluginManager, BukkitScheduler {
  private record Task(Plugin plugin, Runnable run) { }
  private record Registered(Plugin plugin, Listener listener, Method method) { }

  private final File root;
  private final int port;
  private final GameServer game = new GameServer();
  /** Prints INFO and above as "[LEVEL] message", with the stack trace of an exception. */
  private final Logger logger = new Logger("StandIn", null) {
    @Override
    public void log(LogRecord r) {
      if (!isLoggable(r.getLevel())) return;
      String text = "[" + r.getLevel().getName() + "] " + new SimpleFormatter().formatMessage(r);
      if (r.getThrown() != null) {
        StringWriter trace = new StringWriter();
        r.getThrown().printStackTrace(new PrintWriter(trace));
        text += "\n" + trace.toString().stripTrailing();
      }
      print(text);
    }
  };
  private final List<String> output = new ArrayList<>();
  private final Map<String, JavaPlugin> plugins = new ConcurrentHashMap<>();
  private final List<JavaPlugin> enableOrder = new CopyOnWriteArrayList<>();
  private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
  private final Map<String, Player> players = new ConcurrentHashMap<>();
  private final List<Registered> listeners = new CopyOnWriteArrayList<>();
  private final Queue<Task> tasks = new ConcurrentLinkedQueue<>();
  private final AtomicInteger taskIds = new AtomicInteger();
  private final AtomicBoolean stopped = new AtomicBoolean();
  private final ConsoleCommandSender console = new Console();
  private volatile ScheduledExecutorService main;
  private volatile Thread mainThread;
  /** Lines printed by the main thread while run() is busy; only used on the main thread. */
  private List<String> capture;

  public StandinServer(File root, int gamePort) {
    this.root = root;
    this.port = gamePort;
  }

  /** Binds the game port, loads and enables the plug-ins on the main thread, then fires ServerLoadEvent. */
  public void start() throws Exception {
    game.connection().bind(port);
    Bukkit.setServer(this);
    main = Executors.newSingleThreadScheduledExecutor(r -> mainThread = new Thread(r, "Server thread"));
    main.scheduleAtFixedRate(this::tick, 0, 50, TimeUnit.MILLISECONDS);
    onMain(() -> {
      loadPlugins();
      fire(new ServerLoadEvent(ServerLoadEvent.LoadType.STARTUP));
      return null;
    });
  }

  /** Disables the plug-ins in reverse order on the main thread, ends it and closes the game port. */
  public void stop() {
    if (stopped.getAndSet(true)) return;
    if (main != null) {
      onMain(() -> {
        for (int i = enableOrder.size() - 1; i >= 0; i--) {
          disablePlugin(enableOrder.get(i));
        }
        return null;
      });
      main.shutdown();
      try {
        if (Thread.currentThread() != mainThread) main.awaitTermination(10, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      for (Task t; (t = tasks.poll()) != null; ) {
        if (t.run() instanceof Future<?> f) f.cancel(false);
      }
    }
    game.connection().close();
    logger.info("Server stopped.");
  }

  /** Queues a console line for the main thread: a command, "@player command", or "stop". */
  public void console(String line) { tasks.add(new Task(null, () -> handle(line))); }

  /** Like console(), but waits and returns the lines the main thread printed while it ran. */
  public List<String> run(String line) {
    return onMain(() -> {
      List<String> lines = new ArrayList<>();
      capture = lines;
      try {
        handle(line);
      } finally {
        capture = null;
      }
      return lines;
    });
  }

  /** Every line printed so far. */
  public List<String> output() {
    synchronized (output) {
      return new ArrayList<>(output);
    }
  }

  public int gamePort() { return game.connection().port(); }

  /** The game server object, found by plug-ins through reflection as on Paper/Spigot. */
  public GameServer getServer() { return game; }

  private void print(String text) {
    synchronized (output) {
      for (String line : text.split("\n", -1)) {
        output.add(line);
        System.out.println(line);
        if (Thread.currentThread() == mainThread && capture != null) capture.add(line);
      }
    }
  }

  private void handle(String line) {
    String command = line.trim();
    if (command.isEmpty()) return;
    if (command.equals("stop")) {
      stop();
      return;
    }
    CommandSender sender = console;
    if (command.startsWith("@")) {
      int space = command.indexOf(' ');
      if (space < 0) {
        print("Usage: @<player> <command>");
        return;
      }
      String name = command.substring(1, space);
      sender = players.computeIfAbsent(lower(name), k -> new StandinPlayer(name));
      command = command.substring(space + 1);
    }
    dispatchCommand(sender, command);
  }

  private void tick() {
    for (int n = tasks.size(); n > 0; n--) {
      Task t = tasks.poll();
      if (t == null) return;
      if (t.plugin() != null && !t.plugin().isEnabled()) {
        if (t.run() instanceof Future<?> f) f.cancel(false);
        continue;
      }
      try {
        t.run().run();
      } catch (Throwable e) {
        logger.log(Level.SEVERE, "A task threw an exception", e);
      }
    }
  }

  /** Runs c on the main thread (right away when already on it) and returns its result. */
  private <T> T onMain(Callable<T> c) {
    FutureTask<T> f = new FutureTask<>(c);
    if (Thread.currentThread() == mainThread) {
      f.run();
    } else if (main == null || main.isShutdown()) {
      throw new IllegalStateException("The server is not running");
    } else {
      tasks.add(new Task(null, f));
    }
    try {
      return f.get();
    } catch (ExecutionException e) {
      throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException(e);
    }
  }

  private void loadPlugins() {
    File[] jars = new File(root, "plugins").listFiles(f -> f.getName().endsWith(".jar"));
    List<JavaPlugin> pending = new ArrayList<>();
    if (jars != null) {
      Arrays.sort(jars);
      for (File jar : jars) {
        try {
          pending.add(load(jar));
        } catch (Exception | LinkageError e) {
          logger.log(Level.SEVERE, "Could not load " + jar + ": " + e);
        }
      }
    }
    // Dependencies first; a missing one is ignored, a cycle falls back to load order.
    while (!pending.isEmpty()) {
      JavaPlugin next = pending.stream().filter(p -> p.getDescription().getDepend().stream()
          .map(d -> plugins.get(lower(d))).noneMatch(pending::contains)).findFirst().orElse(pending.get(0));
      pending.remove(next);
      enableOrder.add(next);
      logger.info("Enabling " + next.getName() + " v" + next.getDescription().getVersion());
      try {
        next.setEnabled(true);
      } catch (Throwable e) {
        logger.log(Level.SEVERE, "Error enabling " + next.getName(), e);
        disablePlugin(next);
      }
    }
  }

  private JavaPlugin load(File jar) throws Exception {
    PluginDescriptionFile description;
    try (JarFile file = new JarFile(jar)) {
      ZipEntry entry = file.getEntry("plugin.yml");
      if (entry == null) throw new IllegalArgumentException("no plugin.yml");
      try (InputStream in = file.getInputStream(entry)) {
        description = new PluginDescriptionFile(in);
      }
    }
    String name = description.getName();
    if (plugins.containsKey(lower(name))) {
      throw new IllegalArgumentException("a plug-in named " + name + " is already loaded");
    }
    ClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
    JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
        .getDeclaredConstructor().newInstance();
    plugin.init(this, description, new File(new File(root, "plugins"), name), jar);
    plugins.put(lower(name), plugin);
    Constructor<PluginCommand> make = PluginCommand.class.getDeclaredConstructor(String.class, Plugin.class);
    make.setAccessible(true);
    for (String command : description.getCommands().keySet()) {
      commands.putIfAbsent(lower(command), make.newInstance(command, plugin));
    }
    return plugin;
  }

  private void fire(Event event) {
    for (Registered r : listeners) {
      if (r.plugin().isEnabled() && r.method().getParameterTypes()[0].isAssignableFrom(event.getClass())) {
        try {
          r.method().invoke(r.listener(), event);
        } catch (ReflectiveOperationException e) {
          logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
              + r.plugin().getName(), e instanceof InvocationTargetException i ? i.getCause() : e);
        }
      }
    }
  }

  private static String lower(String s) { return s.toLowerCase(Locale.ROOT); }


  @Override public PluginManager getPluginManager() { return this; }
  @Override public BukkitScheduler getScheduler() { return this; }

  /** Runs a command line now on the calling thread; true when the command exists. */
  @Override
  public boolean dispatchCommand(CommandSender sender, String commandLine) {
    String line = commandLine.trim();
    String[] words = (line.startsWith("/") ? line.substring(1) : line).split(" +");
    PluginCommand command = commands.get(lower(words[0]));
    if (command == null || !command.getPlugin().isEnabled()) {
      sender.sendMessage("Unknown command \"" + words[0] + "\".");
      return false;
    }
    boolean ok;
    try {
      ok = command.getExecutor() != null && command.getExecutor()
          .onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    } catch (Throwable e) {
      logger.log(Level.SEVERE, "Unhandled exception executing '" + line + "' in "
          + command.getPlugin().getName(), e);
      return false;
    }
    if (!ok) sender.sendMessage("Usage: /" + command.getName());
    return true;
  }

  @Override public ConsoleCommandSender getConsoleSender() { return console; }

  @Override
  public int broadcast(String message, String permission) {
    List<CommandSender> to = new ArrayList<>(players.values());
    to.add(0, console);
    int count = 0;
    for (CommandSender s : to) {
      if (s.hasPermission(permission)) {
        s.sendMessage(message);
        count++;
      }
    }
    return count;
  }

  @Override public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }
  @Override public boolean getOnlineMode() { return false; }
  @Override public String getVersion() { return "standin"; }
  @Override public String getName() { return "StandIn"; }
  @Override public PluginCommand getPluginCommand(String name) { return commands.get(lower(name)); }
  @Override public Logger getLogger() { return logger; }


  @Override public Plugin getPlugin(String name) { return plugins.get(lower(name)); }

  @Override
  public void disablePlugin(Plugin plugin) {
    if (plugin instanceof JavaPlugin p && p.isEnabled()) {
      logger.info("Disabling " + p.getName() + " v" + p.getDescription().getVersion());
      try {
        p.setEnabled(false);
      } catch (Throwable e) {
        logger.log(Level.SEVERE, "Error disabling " + p.getName(), e);
      }
      listeners.removeIf(r -> r.plugin() == p);
    }
  }

  @Override
  public void registerEvents(Listener listener, Plugin plugin) {
    Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
    methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
    for (Method m : methods) {
      if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1
          && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
        m.setAccessible(true);
        listeners.add(new Registered(plugin, listener, m));
      }
    }
  }


  @Override
  public BukkitTask runTask(Plugin plugin, Runnable task) {
    queue(plugin, task);
    int id = taskIds.incrementAndGet();
    return () -> id;
  }

  @Override
  public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
    FutureTask<T> future = new FutureTask<>(task);
    queue(plugin, future);
    return future;
  }

  private void queue(Plugin plugin, Runnable run) {
    if (!plugin.isEnabled()) {
      throw new IllegalStateException(plugin.getName() + " tried to schedule a task while disabled");
    }
    tasks.add(new Task(plugin, run));
  }


  /** Holds every permission; its messages are printed as they are. */
  private final class Console implements ConsoleCommandSender {
    @Override public void sendMessage(String message) { print(message); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String name) { return true; }
  }

  /** An offline-mode player holding no permissions; messages print as "[-> name] message". */
  private final class StandinPlayer implements Player {
    private final String name;
    private final UUID id;

    StandinPlayer(String name) {
      this.name = name;
      this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override public void sendMessage(String message) { print("[-> " + name + "] " + message); }
    @Override public String getName() { return name; }
    @Override public boolean hasPermission(String permission) { return false; }
    @Override public UUID getUniqueId() { return id; }
  }
}
