/*
 * Singleton that keeps a POSListener running according to the current communication setting. A
 * comm-setting callback starts or stops it, start makes one attempt and, if a new attempt was
 * needed, retries every two seconds on a single timer thread. The running and connectFailed flags,
 * shared between the caller thread, the timer thread and the listener's end callback, decide
 * whether a retry is needed.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.setting.POSLinkCommSettingListenerManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class POSListenerLauncher {
    static {
        // Registered once when the class initialises; null settings are ignored, and a supported
        // proxy-enabled setting replaces the current one and restarts listening.
        POSLinkCommSettingListenerManager.addListener(new POSLinkCommSettingListenerManager.POSLinkCommSettingListener() {
            public final void onSet(CommSetting commSetting) {
                if (commSetting != null) {
                    LogStaticWrapper.getLog().d("POSLinkCommSettingListener"+":" + commSetting.isEnableProxy());
                    // A new setting is dropped while a POS command is being proxied, so the active
                    // exchange is not torn down.
                    if (POSListenerLauncher.getInstance().isProxyProcessing()) {
                        return;
                    }
                    if (commSetting.isEnableProxy() && ProxyUtil.SUPPORT_COMM_TYPE.contains(commSetting.getType())) {
                        POSListenerLauncher.getInstance().setCommSetting(commSetting);
                        POSListenerLauncher.getInstance().start();
                    } else {
                        POSListenerLauncher.getInstance().stop();
                    }
                }
            }
        });
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile POSListenerLauncher instance;
    private ScheduledExecutorService timer;
    private POSListener listener;
    private volatile boolean running;
    /**
     * Set when opening the POS connection throws; it lets later retries proceed even though
     * running was left true by that failed attempt.
     */
    private volatile boolean connectFailed;

    public static POSListenerLauncher getInstance() {
        if (instance == null) {
            synchronized (POSListenerLauncher.class) {
                if (instance == null) {
                    instance = new POSListenerLauncher();
                }
            }
        }
        return instance;
    }

    private POSListenerLauncher() {
    }

    /**
     * Must be called before start, otherwise each attempt does nothing and the timer keeps firing.
     */
    public void init(POSListener listener) {
        this.listener = listener;
    }

    public void start() {
        // True means a listener is already active or a transaction is running, so no retry timer
        // is created.
        if (startListener()) {
            return;
        }
        // Shuts down any earlier timer so at most one retry loop exists.
        if (timer != null) {
            timer.shutdownNow();
        }

        // 要开启独立线程
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread timerThread = new Thread(r);
                timerThread.setName("Timer Single Thread");
                return timerThread;
            }
        });

        // First retry after 2000 ms, then every 2000 ms until stop shuts the timer down.
        timer.scheduleAtFixedRate(new Runnable() {
            public final void run() {
                LogStaticWrapper.getLog().d("POS listener timer runs");
                if (!timer.isShutdown()) {
                    startListener();
                }
            }
        }, 2000, 2000, TimeUnit.MILLISECONDS);
    }

    private boolean startListener() {
        // Returns true when no attempt is needed; otherwise it tries once and returns false,
        // whether or not the attempt succeeded.
        if ((running && !connectFailed) || (listener != null && listener.isRunning()) || PosLink.isProcessing()) {
            return true;
        }

        try {
            LogStaticWrapper.getLog().d("start pos listener");
            if (listener != null) {
                // Set before the listener thread exists; the end callback clears it when that
                // thread finishes or when POSListener ends the call at once.
                running = true;
                listener.start(new Runnable() {
                    @Override
                    public void run() {
                        running = false;
                    }
                });
            }
            LogStaticWrapper.getLog().d("start pos listener finish");
        } catch (IOException e) {
            connectFailed = true;
            LogStaticWrapper.getLog().d("pos listener connect error");
        }
        return false;
    }

    public void stop() {
        if (!running) {
            if (timer != null) {
                timer.shutdownNow();
            }
            return;
        }
        LogStaticWrapper.getLog().d("POS Listener Launcher stop");

        if (timer != null) {
            timer.shutdownNow();
        }
        LogStaticWrapper.getLog().d("POS Listener Launcher timer shutdown");

        if (listener != null) {
            listener.stop();
        }
        LogStaticWrapper.getLog().d("POS Listener Launcher stop finish");

        running = false;
        connectFailed = false;
    }

    public void setCommSetting(CommSetting commSetting) {
        // Stops the old listener first, since POSListener.setCommSetting replaces the proxy whose
        // connection it closes.
        stop();
        if (!PosLink.isProcessing() && listener != null) {
            listener.setCommSetting(commSetting);
        }
    }

    public boolean isProxyProcessing() {
        if (listener != null && listener.isProcessing()) {
            return true;
        }
        return false;
    }

}
