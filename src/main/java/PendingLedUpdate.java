/*
 * Sets one channel's operation LED through the GPIOMediator singleton. When given a prior Future,
 * it first waits until that task is done, so the two updates don't overlap.
 */
import DalmeTix.AHCI.AHCIChannel;
import DalmeTix.GPIO.GPIOMediator;

import Common.Helper;

import java.util.concurrent.Future;

class PendingLedUpdate implements Runnable {

    PendingLedUpdate(AHCIChannel channel, Future prev, byte chanIndex, boolean enable) {
        owner = channel;
        previousTask = prev;
        channelIndex = chanIndex;
        this.enable = enable;
    }

    final AHCIChannel owner;
    final Future previousTask;
    final byte channelIndex;
    final boolean enable;

    @Override
    public void run() {
        // Waits for the previous LED update to finish first
        if (previousTask != null) {
            // Polls isDone with a short sleep between checks; a cancelled or failed previous task
            // also counts as done.
            while (!previousTask.isDone()) {
                Helper.ThreadSleep(0, 10);
            }
        }

        GPIOMediator.Instance().SetOperationLed(channelIndex, enable);
    }
}
