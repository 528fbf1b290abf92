/*
 * Runs submitted tasks one after another on a wrapped Executor, handing it at most one at a time.
 * Each task's wrapper schedules the next when it finishes, even if it throws.
 */
package nmas.route;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

class SerialExecutor implements Executor {
    final Queue<Runnable> tasks = new ArrayDeque<Runnable>();
    final Executor executor;
    Runnable active;

    SerialExecutor(Executor executor) {this.executor = executor;}

    public synchronized void execute(final Runnable r) {
        tasks.add(new Runnable() {
            public void run() {
                try {r.run();}
                finally {scheduleNext();}
            }
        });
        if(active == null) {scheduleNext();}
    }

    protected synchronized void scheduleNext() { if ((active = tasks.poll()) != null) {executor.execute(active);}}
}
