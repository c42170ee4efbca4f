/*
 * Runs a sync session between a local and a remote endpoint. connectEndpoints must be called
 * first, because it builds both endpoints by reflection. start then schedules a periodic
 * SynchronizerTask and a QueueTask, which share one queue, the index database, the settings and
 * both endpoints. Each kind of task runs on its own single-thread scheduled executor, and every
 * scheduled future gets a watcher thread that logs how it ended. The two task lists also serve as
 * the active flag, so start and stop rely on both being filled and cleared together; start also
 * brings up a loopback status server that answers queries through this manager.
 */
package de.gartevan.calvasync.logic.synchronizer;

import com.google.inject.Singleton;

import de.gartevan.calvasync.config.ConnectionSettings;
import de.gartevan.calvasync.config.Endpoint;
import de.gartevan.calvasync.config.ProxyAuthenticationCredentials;
import de.gartevan.calvasync.config.SettingsModel;
import de.gartevan.calvasync.index.ActionController;
import de.gartevan.calvasync.index.DBConnection;
import de.gartevan.calvasync.labels.Labels;
import de.gartevan.calvasync.logic.common.EndpointFactory;
import de.gartevan.calvasync.logic.common.EndpointInterface;
import de.gartevan.calvasync.logic.common.SyncObject;
import de.gartevan.calvasync.logic.queue.QueueFileHandler;
import de.gartevan.calvasync.logic.queue.QueueFolderHandler;
import de.gartevan.calvasync.logic.queue.QueueTask;
import de.gartevan.calvasync.util.ConnectionTester;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.naming.ConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

@Singleton
public class SyncManager
{
   private static final Logger log = Logger.getLogger(SyncManager.class);

   /**
    * Single-thread pools: queue work and sync work each run one task at a time, independently of
    * each other, so a syncNow run waits behind a periodic run already in progress.
    */
   private final ScheduledThreadPoolExecutor queueTaskExecutor;
   private final ScheduledThreadPoolExecutor synchronizerTaskExecutor;
   /**
    * Set only by connectEndpoints, which must run before start so the tasks built there receive
    * connected endpoints.
    */
   private EndpointInterface local;
   private EndpointInterface remote;
   private DBConnection database = null;

   /**
    * When both lists are non-empty, sync counts as active (see isSyncActive); stop clears both.
    */
   private final List<QueueTask> currentQueueTaskList;
   private final List<ScheduledFuture<?>> currentSynchronizerTaskList;
   /**
    * The same instance goes to every SynchronizerTask and QueueTask built here; stop empties it,
    * so pending items are dropped.
    */
   private final LinkedBlockingQueue<SyncObject> queue;

   private final ActionController actionController;

   private final SettingsModel settingsModel;
   private final ConnectionTester connectionTester;

   /**
    * Answers local status requests while sync runs; started once by start, stopped by shutdown.
    */
   private volatile SyncStatusServer statusServer;

   @Inject
   public SyncManager(ActionController actionController, SettingsModel settingsModel, DBConnection database,
            ConnectionTester connectionTester)
   {
      this.actionController = actionController;
      this.settingsModel = settingsModel;
      this.database = database;
      this.connectionTester = connectionTester;

      this.queue = new LinkedBlockingQueue<>();
      this.queueTaskExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);

      this.synchronizerTaskExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
      // Cancelled futures leave the work queue at once, so a stopped periodic sync does not wait
      // there until its next due time.
      this.synchronizerTaskExecutor.setRemoveOnCancelPolicy(true);

      this.currentQueueTaskList = new ArrayList<>();
      this.currentSynchronizerTaskList = new ArrayList<>();
   }

   /**
    * Any failure from either endpoint, including reflection errors, is logged with its stack trace
    * and rethrown as a ConfigurationException that carries only the message text. The local
    * endpoint gets no proxy credentials; only the remote one uses the proxy's.
    */
   public void connectEndpoints() throws ConfigurationException
   {
      ConnectionSettings connectionSettings = this.settingsModel.getConnectionSettings();
      try
      {
         this.local = this.createEndpointInterface(connectionSettings.getLocalEndpoint());
         this.remote = this.createEndpointInterface(connectionSettings.getRemoteEndpoint(),
                  connectionSettings.getProxySettings().getAuthenticationCredentials());
      }
      catch (Exception e)
      {
         log.error("Cannot connect to endpoint:", e);
         throw new ConfigurationException("Cannot connect to endpoint, cause:" + e.getMessage());
      }
   }

   protected EndpointInterface createEndpointInterface(Endpoint endpoint)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException
   {
      return createEndpointInterface(endpoint, null);
   }

   protected EndpointInterface createEndpointInterface(Endpoint endpoint, ProxyAuthenticationCredentials proxyAuthCred)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException
   {
      // endpoint.getType() must name an EndpointFactory class with an accessible no-argument
      // constructor; connect is called before the interface is returned, so callers receive it
      // already connected.
      EndpointFactory epf = (EndpointFactory) Class.forName(endpoint.getType()).newInstance();
      EndpointInterface endpointInterface = epf.createInstance(endpoint, proxyAuthCred);
      endpointInterface.connect();
      return endpointInterface;
   }

   public void start()
   {
      // The guard stops a second start from scheduling duplicate tasks; the status server is
      // started either way, because startStatusServer returns early once a server exists.
      if (!isSyncActive())
      {
         this.startSyncTask(true);
         this.startQueueTask();
      }
      startStatusServer();
   }

   /**
    * Serves one status client after another on a daemon thread until shutdown.
    */
   private synchronized void startStatusServer()
   {
      if (this.statusServer != null)
      {
         return;
      }
      final SyncStatusServer server = new SyncStatusServer();
      // If the port cannot be bound, the field stays null and the unbound server is discarded, so
      // a later start tries again.
      if (server.isPortInUse())
      {
         return;
      }
      server.setManager(this);
      this.statusServer = server;
      // Each run call serves exactly one client from accept to disconnect, so this loop is what
      // lets further clients connect, one after another.
      final Thread thread = new Thread(() -> {
         while (this.statusServer == server)
         {
            server.run();
         }
      }, server.getName());
      // Daemon, so a thread blocked in accept does not keep the JVM alive.
      thread.setDaemon(true);
      thread.start();
   }

   /**
    * stop empties the task lists, so start sees sync as inactive and schedules fresh tasks with
    * the current sync interval; the status server keeps running.
    */
   public void restart()
   {
      this.stop();
      this.start();
   }

   public void syncNow()
   {
      // Schedules one immediate run with no QueueTask; its future joins the synchronizer list so
      // stop can cancel it.
      this.startSyncTask(false);
   }

   public void shutdown()
   {
      stop();
      // The field is cleared before server.stop: closing the socket makes the pending accept fail,
      // run returns, and the serving loop then sees the changed field and exits.
      final SyncStatusServer server = this.statusServer;
      this.statusServer = null;
      if (server != null)
      {
         server.stop();
      }
      // shutdownNow interrupts running tasks without waiting for them to end; the database is shut
      // down after both executors have been told to stop.
      queueTaskExecutor.shutdownNow();
      synchronizerTaskExecutor.shutdownNow();
      database.shutdown();
   }

   public void stop()
   {
      // The task lists are only touched when both are non-empty; the queue is cleared in every
      // case.
      if (isSyncActive())
      {
         log.info("QueueTask will be stopped. Number of elements in currentQueueTaskList: "
                  + this.currentQueueTaskList.size());
         for (QueueTask task : currentQueueTaskList)
         {
            // Queue tasks are stopped through their own stop method, because their futures are not
            // kept.
            task.stop();
         }
         this.currentQueueTaskList.clear();

         log.info("SynchronizerTask will be stopped. Number of elements in currentSynchronizerTaskList: "
                  + this.currentSynchronizerTaskList.size());
         for (ScheduledFuture<?> scheduledFuture : currentSynchronizerTaskList)
         {
            // cancel(false) lets a sync run in progress finish and only prevents further runs.
            scheduledFuture.cancel(false);
         }
         this.currentSynchronizerTaskList.clear();
      }
      queue.clear();
   }

   private void startQueueTask()
   {
      QueueFileHandler fileHandler = new QueueFileHandler(actionController, this.database,
               this.local, this.remote);
      QueueFolderHandler folderHandler = new QueueFolderHandler(actionController, this.database,
               this.local, this.remote);
      QueueTask queueTask = new QueueTask(fileHandler, folderHandler, this.queue, this.connectionTester,
               this.settingsModel);

      this.currentQueueTaskList.add(queueTask);
      // Runs once after a one-second delay; the watcher logs when it ends.
      ScheduledFuture<?> future = this.queueTaskExecutor.schedule(queueTask, 1L, TimeUnit.SECONDS);
      startWatcherThread("QueueTask", future);
   }

   private void startSyncTask(boolean useDelay)
   {
      ConnectionSettings connectionSettings = this.settingsModel.getConnectionSettings();
      long interval = connectionSettings.getSyncinterval();

      SynchronizerTask synchronizerTask = new SynchronizerTask(actionController, this.queue, this.database,
               this.local, this.remote,
               this.settingsModel, this.connectionTester);

      ScheduledFuture<?> scheduledFuture;
      if (useDelay)
      {
         // Starts at once, then repeats interval minutes after each run finishes: with interval 15
         // and a 3-minute run, runs start at 0, 18 and 36 minutes. An interval of 0 or less makes
         // scheduleWithFixedDelay throw IllegalArgumentException.
         scheduledFuture = synchronizerTaskExecutor.scheduleWithFixedDelay(synchronizerTask, 0, interval,
                  TimeUnit.MINUTES);
      }
      else
      {
         scheduledFuture = synchronizerTaskExecutor.schedule(synchronizerTask, 0, TimeUnit.MINUTES);
      }
      startWatcherThread("SyncTask", scheduledFuture);
      this.currentSynchronizerTaskList.add(scheduledFuture);
   }

   private void startWatcherThread(String type, ScheduledFuture<?> scheduledFuture)
   {
      // get blocks until the future ends. A fixed-delay future only ends by cancellation or by an
      // exception from the task, so a watcher lives as long as its task and logs whichever of
      // these happened.
      new Thread(() -> {
         Thread.currentThread().setName(type + "Watcher");
         try
         {
            scheduledFuture.get();
         }
         catch (CancellationException e)
         {
            log.info(type + " has been cancelled.", e);
         }
         catch (Exception e)
         {
            log.error("Error while checking " + type + " status", e);
         }
      }).start();
   }

   /**
    * Each name becomes its display path, and index entries are deleted by that prefix only when
    * the exact path is an object name in the index; names that match nothing are skipped. The
    * index is read once per call.
    */
   public void removeIndexEntries(List<String> names, String username)
   {
      List<String> indexNames = getAllIndexEntryNames();
      names.stream().map(name -> getDisplayPath(name, username)).filter(indexNames::contains)
               .forEach(database::deleteIndexEntriesWithPrefix);
   }

   private String getDisplayPath(String filepath, String username)
   {
      // Replace the user's home and workspace prefixes with their labelled display names
      String newPath = StringUtils.replace(filepath, "/home/" + username,
               "/" + Labels.getLabel("settingsmodel.my.files"));
      // With username u1, /home/u1/docs becomes a slash, the my-files label, then /docs;
      // StringUtils.replace swaps every occurrence, not only a leading one.
      newPath = StringUtils.replace(newPath, "/workspace", "/" + Labels.getLabel("settingsmodel.workspace"));
      return newPath;
   }

   private List<String> getAllIndexEntryNames()
   {
      List<String> stringList = new ArrayList<>();
      database.getAllIndexEntries().stream().forEach(e -> stringList.add(e.getObjectName()));
      return stringList;
   }

   public List<String> getAllIndexEntries()
   {
      List<String> stringList = new ArrayList<>();
      // Unlike getAllIndexEntryNames, which collects object names for matching, this returns each
      // entry's toString text, which the status index command writes out line by line.
      database.getAllIndexEntries().stream().forEach(e -> stringList.add(e.toString()));
      return stringList;
   }

   public String getLocalDirectory()
   {
      return this.local.getDirectory();
   }

   public boolean isSyncActive()
   {
      // Both lists must be non-empty: a syncNow before start fills only the synchronizer list,
      // which still counts as inactive.
      return !currentSynchronizerTaskList.isEmpty() && !currentQueueTaskList.isEmpty();
   }

   public void ensureLocalBaseDirExists(String localBaseDir)
   {
      // Local Dir is created, if it does not exist
      File dir = new File(localBaseDir);
      if (!dir.exists())
      {
         log.info("Create local directory " + localBaseDir);
         dir.mkdirs();
      }

      // A different stored base dir, or none stored yet (equals(null) is false), triggers the
      // index cleanup before the new path is saved.
      if (hasLocalBaseDirChanged(localBaseDir))
      {
         // Clean stored index
         database.deleteIndexEntriesWithPrefix("");
      }

      // Save local folder path for next reset check
      saveCurrentLocalBaseDir(localBaseDir);
   }

   private void saveCurrentLocalBaseDir(String localBaseDir)
   {
      this.settingsModel.getConnectionSettings().setIndexBaseDir(localBaseDir);
      this.settingsModel.saveSettingsBackupped();
   }

   private boolean hasLocalBaseDirChanged(String localBaseDir)
   {
      String indexBaseDir = this.settingsModel.getConnectionSettings().getIndexBaseDir();
      return !localBaseDir.equals(indexBaseDir);
   }

   public boolean isCurrentlySynchronizing()
   {
      // Counts pending queue items and running synchronizer threads only; activity on the queue
      // executor is not counted.
      return !this.queue.isEmpty()
               || this.synchronizerTaskExecutor.getActiveCount() != 0;
   }
}
