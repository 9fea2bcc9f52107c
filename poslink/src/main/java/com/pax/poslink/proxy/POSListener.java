package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;
import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public class POSListener {
    private ProxyFactory proxyFactory;
    private Proxy proxy;
    private Thread listenThread;
    private volatile boolean running;
    private volatile boolean processing;
    private CommSetting commSetting;

    public POSListener(ProxyFactory proxyFactory) {
        this.proxyFactory = proxyFactory;
    }

    public void start(final Runnable onListenEnded) throws IOException {
        if (proxy == null) {
            if (commSetting != null) {
                proxy = proxyFactory.create(commSetting);
            }
            onListenEnded.run();
            return;
        }

        stop();

        int res = proxy.getPosConnection().open();
        if (res < 0) {
            throw new IOException("Connect Error");
        }

        listenThread = new Thread(new Runnable() {
            private int errorCount = 0;

            public final void run() {
                running = true;
                try {
                    errorCount = 0;
                    while (!Thread.currentThread().isInterrupted()) {
                        //收到链接异常通知，退出Thread
                        if (errorCount > 5) {
                            LogStaticWrapper.getLog().d("POSListener error. Please plug in the line again.");
                            break;
                        }

                        StringBuffer recvBuf = new StringBuffer();
                        if (proxy.getPosConnection().recvData(recvBuf, Integer.MAX_VALUE) < 0) {
                            errorCount++;
                            continue;
                        }

                        if (proxy.getPosConnection().writeData("\u0006", 500) < 0) {
                            errorCount++;
                            continue;
                        }
                        errorCount = 0;
                        LogStaticWrapper.getLog().v("[02]" + Log.convert2Hex(recvBuf.toString(), 1));
                        LogStaticWrapper.getLog().v(Log.convert2Hex("\u0006", 0));

                        POSListenerEvent.notifyStartProcess("Start handle command from POS");
                        processing = true;
                        String res = proxy.proxyProcess(recvBuf.substring(2));
                        processing = false;
                        POSListenerEvent.notifyFinishProcess(res);
                        LogStaticWrapper.getLog().d("POSListener while:" + running);
                    }
                } catch (Exception e) {
                    LogStaticWrapper.getLog().d("POSListener exception:" + running);
                    LogStaticWrapper.getLog().exceptionLog(e);
                    e.printStackTrace();
                } finally {
                    running = false;
                    processing = false;
                    LogStaticWrapper.getLog().d("POSListener finally:" + running);
                    onListenEnded.run();
                }
            }
        }, "POSListener Thread");

        listenThread.start();
    }

    public void stop() {
        if (listenThread != null && !listenThread.isInterrupted()) {
            listenThread.interrupt();
            proxy.getPosConnection().close();
            commSetting = null;

            // 确保线程退出
            int count = 0;
            int timeout = 500;
            do {
                if (!running) {
                    break;
                }

                try {
                    //Sleep 20ms
                    Thread.sleep(20);
                    count++;
                    LogStaticWrapper.getLog().d("POSListener stop count:" + count);
                } catch (InterruptedException e) {
                    count++;
                    e.printStackTrace();
                    // Restore the interrupted status
                    Thread.currentThread().interrupt();
                }
            } while (count != (timeout / 20));

            // 超时未退出
            if (count == (timeout / 20)) {
                stop();
            }
        }
    }

    public void setCommSetting(CommSetting commSetting) {
        this.commSetting = commSetting;
        proxy = proxyFactory.create(commSetting);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isProcessing() {
        LogStaticWrapper.getLog().d("POSListener isProcessing:" + processing);
        if (running && processing) {
            return true;
        }
        return false;
    }
}
