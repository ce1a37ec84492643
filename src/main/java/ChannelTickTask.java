/*
 * Timer task that adds one to the owning AHCIChannel's _25sTimerCounter on every run.
 */
import DalmeTix.AHCI.AHCIChannel;

import java.util.TimerTask;

class ChannelTickTask extends TimerTask {

    ChannelTickTask(AHCIChannel channel) {
        super();
        owner = channel;
    }
    final AHCIChannel owner;

    @Override
    public void run() {
        owner._25sTimerCounter++;
    }

}
