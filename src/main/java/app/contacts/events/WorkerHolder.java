/*
 * Holds a Thread reference, given at construction, in a public field.
 */
package app.contacts.events;

public class WorkerHolder {
    public Thread worker;

    public WorkerHolder(Thread worker) {
        this.worker = worker;
    }
}
