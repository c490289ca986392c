// Stand-in for the host platform's countdown control: its duration in seconds and whether it runs.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CountDown extends Control {

    private int duration;

    private boolean running;

    public CountDown(String key) {
        super(key);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }

    public void start() {
        running = true;
    }

    public void pause() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
