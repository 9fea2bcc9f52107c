/*
 * Runs each transaction through the AbstractPosLink flow and holds it in CommandQueue until its
 * turn. beforeProcessTrans builds a command from the comm settings and this instance's hash, waits
 * its turn, then stops the POS listener. afterProcessTrans restarts the listener only for USB with
 * proxy enabled, then removes the pending command.
 */
package com.pax.poslink;

import com.pax.poslink.internal.queue.CommSettingMatcher;
import com.pax.poslink.internal.queue.CommandQueue;
import com.pax.poslink.internal.util.StringUtils;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.ProxyFactory;

/**
 * The class PosLink provides Java interface to access the pos-link service including utility management and transaction processing.
 */
public class PosLink extends AbstractPosLink {
    private ProxyFactory proxyFactory;
    /**
     * Set in beforeProcessTrans and released in afterProcessTrans. If the release is skipped, the
     * command stays queued and later callers can wait behind it.
     */
    private CommandQueue.Command sessionHandle;

    /**
     * public construction.
     */
    public PosLink() {
        this(new ProcessFactoryDefault(), new ProxyFactory());
    }

    public PosLink(ProcessFactoryDefault processFactory, ProxyFactory proxyFactory){
        super(processFactory, proxyFactory);
        this.proxyFactory = proxyFactory;
        // The app data folder defaults to the current working directory.
        this.appDataFolder = "./";
    }

    @Override
    protected void afterProcessTrans() {
        // The null check comes first, so a missing commsetting skips the listener restart but
        // still removes the pending command.
        if ((commsetting != null) && commsetting.getType().equals("USB") && commsetting.isEnableProxy()) {
            POSListenerLauncher.getInstance().start();
        }
        CommandQueue.removePending(sessionHandle);
    }

    @Override
    protected void beforeProcessTrans() {
        StringUtils.parseInt(commsetting.getTimeOut());
        sessionHandle = new CommandQueue.Command(commsetting, this.hashCode());
        // Blocks until CommSettingMatcher lets this command run, which is why the listener is
        // stopped only afterwards.
        CommandQueue.awaitTurn(new CommSettingMatcher(), sessionHandle);
        POSListenerLauncher.getInstance().stop();
    }
}
