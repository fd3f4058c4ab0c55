/*
 * Sets the current value to an input from some steps back, with a supplied fallback until enough
 * inputs exist. enqueue uses a FIFO queue and insertDelayed uses a growing history list.
 */
package JalraTor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

class DelayLine extends ResettableCounter {
    private Queue<Object> pending = new LinkedList<Object>();
    private List<Object> history = new ArrayList<Object>();
    private final Object defaultValue;

    public DelayLine(Object defaultValue) {
        super(defaultValue);
        this.defaultValue = defaultValue;
    }

    /**
     * The value the line was made with, which setValue does not change.
     */
    public Object getDefaultValue() {
        return this.defaultValue;
    }

    /**
     * With delay 2, inputs a, b, c give fallback, fallback, then a: the queue is drained only once
     * it holds exactly delay items.
     */
    public void enqueue(Object nextValue, int delay, Object fallback) {
        if (delay == 0) {
            this.setValue(nextValue);
        } else {
            if (this.pending.size() == delay) {
                this.setValue(this.pending.poll());
            } else {
                this.setValue(fallback);
            }

            this.pending.add(nextValue);
        }
    }

    /**
     * With history [a,b,c] and delay 2, index 1 gives b; delay 0 gives index 3, out of range, so
     * the fallback is used.
     */
    public void insertDelayed(Object nextValue, int delay, Object fallback) {
        int index = this.history.size() - delay;
        if (index >= 0 && index < this.history.size()) {
            this.setValue(this.history.get(index));
        } else {
            this.setValue(fallback);
        }

        this.history.add(nextValue);
    }

    /**
     * The copy shares the queue and history with this instance, so changes through either one
     * affect both.
     */
    @Override
    protected ResettableCounter newInstance() {
        DelayLine nw = new DelayLine(this.getDefaultValue());
        nw.pending = this.pending;
        nw.history = this.history;
        return nw;
    }

    /**
     * Both buffers are cleared, including in any copies that share them.
     */
    @Override
    protected void onReset() {
        this.pending.clear();
        this.history.clear();
    }
}
