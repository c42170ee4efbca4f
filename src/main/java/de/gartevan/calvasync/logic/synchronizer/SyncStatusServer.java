/*
 * Listens on a fixed loopback port for status clients and hands each connection to a
 * SyncStatusCommandProcessor backed by the manager set through setManager. The socket is bound in
 * the constructor, and isPortInUse reports whether binding failed. Each run call accepts a single
 * client and serves it to the end, so a caller must loop to serve more, and stop closes the socket
 * to end a waiting accept.
 */
package de.gartevan.calvasync.logic.synchronizer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SyncStatusServer implements Runnable
{

   private static final Logger log = Logger.getLogger(SyncStatusServer.class);

   private static final int PORT_NUMBER = 21047;

   private static final int BACKLOG = 50;

   private SyncManager manager;

   private ServerSocket serverSocket;

   private boolean portInUse;


   public SyncStatusServer()
   {

      try
      {
         // Bound to the loopback address only, so only local processes can connect; up to 50
         // pending connections can wait while one client is served.
         this.serverSocket = new ServerSocket(PORT_NUMBER, BACKLOG, InetAddress.getLoopbackAddress());
         this.portInUse = false;
      }
      catch (IOException e)
      {
         log.warn("Could not open the socket for the sync status server.", e);
         this.portInUse = true;
      }
   }

   public SyncManager getManager()
   {
      return manager;
   }

   public void setManager(SyncManager manager)
   {
      this.manager = manager;
   }

   @Override
   public void run() // NOSONAR
   {
      log.info("Listen on Port=" + PORT_NUMBER); // NOSONAR

      // Blocks until a client connects; once stop closes the socket, accept throws instead and the
      // warning below is logged.
      try (Socket clientSocket = serverSocket.accept();)
      {
         log.info("Connection established on Port=" + PORT_NUMBER); // NOSONAR
         try (
                  BufferedReader in = new BufferedReader(
                           new InputStreamReader(clientSocket.getInputStream()));
                  BufferedWriter out = new BufferedWriter(
                           new OutputStreamWriter(clientSocket.getOutputStream())))
         {

            // The processor runs on this thread, so the next client waits until this one sends bye
            // or disconnects.
            SyncStatusCommandProcessor sscp = new SyncStatusCommandProcessor(in, out, manager);
            sscp.run();
         }

      }
      catch (IOException e)
      {
         log.warn("Error while reading from client socket.", e);
      }
   }

   public String getName()
   {
      return "SyncStatusServer:" + PORT_NUMBER;
   }

   public boolean isPortInUse()
   {
      return portInUse;
   }

   /**
    * Get port number
    * 
    * @return port number
    */
   public static int getPortnumber()
   {
      return PORT_NUMBER;
   }

   /**
    * stop server
    */
   public void stop()
   {
      log.info("StatusServer was interrupted, shutting down ..."); // NOSONAR
      try
      {
         serverSocket.close();
      }
      catch (IOException e)
      {
         log.info("Closing server socket.", e);
      }
   }
}
