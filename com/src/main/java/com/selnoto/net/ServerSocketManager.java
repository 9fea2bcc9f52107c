/*
 * Listens on a TCP port on its own thread and passes each accepted socket to a handler made by the
 * factory. With a positive thread count the handlers run on a fixed pool; otherwise they run
 * inline on the listener thread, so one slow client delays the next accept. The listener field
 * also serves as the run flag. start creates the thread when it is null; shutdown clears it and
 * waits for run's finally block to close and clear serverSocket before stopping the pool.
 */
package com.selnoto.net;

import com.codename1.io.Log;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ServerSocketFactory;

public class ServerSocketManager implements Runnable {
    protected int port = 4444;
    protected volatile Thread listener = null;
    protected ServerSocket serverSocket = null;
    protected ClientSocketHandlerFactory factory = null;
    protected ExecutorService executor = null;
    private int nThreads;
    
    public ServerSocketManager(int port, int nThreads, ClientSocketHandlerFactory factory) {
        this.port = port;
        this.factory = factory;
        this.nThreads = nThreads;
        if(nThreads > 0) {
            executor = Executors.newFixedThreadPool(nThreads);
        }
    }

    public void start() {
        if(listener == null) {
            // Replaces a pool left shut down by an earlier shutdown, so a restarted listener can
            // hand off sockets again.
            if(executor != null && executor.isShutdown()) {
                executor = Executors.newFixedThreadPool(nThreads);
            }
            listener = new Thread(this, "ServerSocketManager Listener");
            listener.start();
        }
    }
    
    public synchronized void shutdown(){
        if(listener != null) {
            Thread l = listener;
            listener = null;
            l.interrupt();
            // Polls until the listener loop exits; once listener is null, the accept timeout
            // bounds how long this takes.
            while(serverSocket != null) {
                try {
                    Log.p("Waiting for ServerSocketManager serverSocket to close.");
                    Thread.sleep(1000);
                } catch(Exception e) {
                    Log.e(e);
                }
            }
            if(executor != null) {
                executor.shutdown();
            }
        }
    }

    
    protected void createServerSocket() {
        try {
            ServerSocketFactory serverSocketFactory = ServerSocketFactory.getDefault();
            serverSocket = serverSocketFactory.createServerSocket(port);
            // With a timeout set, accept throws periodically, letting the loop notice a cleared
            // listener; 4096 ms is used when none is set.
            if(serverSocket.getSoTimeout() <= 0) {
                serverSocket.setSoTimeout(4096);
            }
        } catch (Exception e) {
            // Clearing listener lets start be called again after the port fails to open; the
            // thrown exception ends the listener thread.
            listener = null;
            Log.e(e);
            throw new RuntimeException(e.getMessage());
        }
    }

    public void run() {
        createServerSocket();
        try {
            while(listener != null) {
                try {
                    // An accept timeout is an InterruptedIOException and only restarts the loop;
                    // other failures, including handler exceptions when handlers run inline, are
                    // logged and accepting continues.
                    Socket socket = serverSocket.accept();
                    try {
                        socket.setTcpNoDelay(true);
                    } catch (SocketException socketOptEx) {
                        System.err.println(socketOptEx);
                    }
                    handleSocket(socket);
                } catch (InterruptedIOException iioe) { 
                    // just loop and try again
                } catch (Exception ex) {
                    System.err.println("Exception in ServerSocketManager listener loop (" + ex + ").");
                    Log.e(ex);
                } catch (Error err) {
                    System.err.println("Error in ServerSocketManager listener loop (" + err + ").");
                    Log.e(err);
                }
            }
        } catch (Exception exception) {
            System.err.println("Error accepting ServerSocketManager connections (" + exception + ").");
            Log.e(exception);
        } finally {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                    Log.p("Closed ServerSocketManager server socket");
                    serverSocket = null;
                } catch (IOException e) {
                    Log.e(e);
                }
            }
        }
    }
    
    public void handleSocket(Socket socket) throws IOException {
        if(executor == null) {
          factory.newHandler(socket).run();  
        } else {
          executor.execute(factory.newHandler(socket));
        }        
    }
}
