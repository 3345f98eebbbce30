package br.com.brarovio;

/**
 * Asks for a garbage collection once the camera fragment is removed, so that its frames and
 * models are freed without waiting for the next allocation pressure.
 */
public class CallGC extends Thread {
    @Override
    public void run() {
        System.gc();
    }
}
