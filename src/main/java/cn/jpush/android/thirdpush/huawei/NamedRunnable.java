/*
 * Runs execute() under the thread name in name when that is not null, and restores the old name in
 * finally even if execute() throws, so a pooled thread does not keep it.
 */
package cn.jpush.android.thirdpush.huawei;

/**
 * A Runnable with a name: while execute() runs, the thread carries that name.
 */
public abstract class NamedRunnable implements Runnable {
    protected String name;

    @Override
    public final void run() {
        Thread thread = Thread.currentThread();
        String oldName = thread.getName();
        if (name != null) {
            thread.setName(name);
        }
        try {
            execute();
        } finally {
            thread.setName(oldName);
        }
    }

    public abstract void execute();
}
