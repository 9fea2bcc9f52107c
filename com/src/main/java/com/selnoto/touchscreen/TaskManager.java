/*
 * Sends manager saves to a TaskExecutor so they run one after another on its background thread. A
 * failed save is handled by the parent class and then reported by email, with the store and
 * terminal named in the subject.
 */
package com.selnoto.touchscreen;

public class TaskManager extends com.selnoto.TaskManager {
    
    protected TaskExecutor taskExecutor = new TaskExecutor();
    
    public void saveManagerLater(final String path) {
        // The path is captured when the task is queued; the save itself happens later, after any
        // tasks queued before it.
        taskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    saveManager(path);
                } catch (Exception e) {
                    saveManagerException(e);
                }
            }
        });
    }
    
    @Override
    public void saveManagerException(Exception e) {
        super.saveManagerException(e);
        sendExceptionEmail(Manager.getStore().getName() + ": " + getClass().getName() + " saveObject FAILED: " + (Manager.getTerminal() != null ? Manager.getTerminal().getName() + " (ID: " + Manager.getTerminal().getId() + ")" : ""), "", e);
    }
    
    protected void sendExceptionEmail(String subject, String body, Exception e) {
        // Without an email manager the report is dropped, leaving only the parent class's
        // handling.
        if (Manager.getEmailManager() != null) {
            Manager.getEmailManager().addEmail(Configuration.getExceptionEmail(), "", "", subject, body, e);
        }
    }
    
}
